/*
 * Shows and edits the profile of the user whose id is stored under "user_id". onCreateView fills
 * the form from the "shared_preferences" store, and updateProfile sends the chosen values as JSON
 * with an HTTP PUT, adding a multipart upload when a new photo was chosen. A new photo comes from
 * the camera or the gallery through onActivityResult, which decodes, rotates and shrinks it into
 * myBitmap and sets imageChanged. setFilters posts the filter names selected in the grid and, on
 * success, stores the request JSON that onCreateView reads back to fill the grid. Both request
 * paths share one progress dialog, one error listener and the opCount counter, and preferences are
 * written only after the server answers with a non-null response.
 */
package it.quanoto.app.menufragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.SheepFilter;
import it.quanoto.app.beans.SheepFilterRequest;
import it.quanoto.app.beans.Utente;
import it.quanoto.app.filters.SheepFilterAdapter;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.imageloader.ImageManager.ImageListener;
import it.quanoto.app.network.DemoMultipartRequest;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.RealPathUtil;
import it.quanoto.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class ProfileFragment extends Fragment
{

	/**
	 * Progress dialog shared by updateProfile and setFilters; each one dismisses any dialog still
	 * showing before opening its own, so this field holds at most one live dialog.
	 */
	private ProgressDialog dialog;
	
	private RadioGroup genderRadioGroup;
	private RadioGroup sitRadioGroup;
	private RadioGroup orientRadioGroup;
	private Button countryBtn;
	
	private EditText usernameET;
	
	private ImageView userImage;
	/**
	 * Resized photo built by onActivityResult; updateProfile writes it to a JPEG file and uploads
	 * it, but only when imageChanged is true.
	 */
	private Bitmap myBitmap;
	/**
	 * Set to false in onCreateView and to true once onActivityResult has decoded a new photo; it
	 * decides whether updateProfile adds the image upload and counts it in opCount.
	 */
	private boolean imageChanged;
	
	private Button ageBtn;
	/**
	 * Birth date as "month/day/year" with no zero padding, for example "3/5/1990"; it is built by
	 * dateCallBack or restored from the "birthday" preference and is sent unchanged to the server.
	 */
	private String mDateString;
	
	private RelativeLayout main;
	
	/**
	 * The number of profile requests still waiting for a response. Only onCreateView,
	 * updateProfile and setFilters set it.
	 */
	private int opCount;
	
	/**
	 * Receives the date picked in the dialog, keeps it in mDateString and shows it on ageBtn in a
	 * longer readable form.
	 */
	protected DatePickerDialog.OnDateSetListener dateCallBack = new DatePickerDialog.OnDateSetListener()
	{
		
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear,
	    		int dayOfMonth)
	    {
	    	// DatePicker months run from 0 to 11, so picking 5 March 1990 gives monthOfYear 2 and
	    	// the string "3/5/1990".
	    	mDateString = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
	    	
	    	try
	    	{
	    		// The stored string is parsed again only to reformat it; "3/5/1990" is shown as
	    		// "05 Mar 1990" in an English locale, and a parse failure leaves the button text
	    		// unchanged.
	    		Date d = new SimpleDateFormat("MM/dd/yyyy").parse(mDateString);
		    	
		    	String val = new SimpleDateFormat("dd MMM yyyy").format(d);
		    	
		    	ageBtn.setText(val);
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }
	    
	};
	
	/**
	 * Shared by the profile PUT and the filter POST; the image upload has its own error listener.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener()
	{
    	
        @Override
        public void onErrorResponse(VolleyError error)
        {
        	// The count goes down even when the fragment is no longer attached, so it stays right
        	// for the other request still waiting; the dialog closes only when it reaches zero.
        	opCount--;
        	
        	if(getActivity()!=null)
        	{
        		if(dialog!=null && opCount == 0)
            		dialog.dismiss();
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setTitle(R.string.alert_title);
            	builder.setMessage(R.string.profile_error1);
            	
            	builder.setNegativeButton(R.string.alert_close, null);
            	
            	builder.show();
        	}
        }
        
	};
	
	@SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.profile, null);
		
		// Same preference file that updateProfile and setFilters read the user id from and write
		// the confirmed values to.
		final SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		
		ageBtn = (Button)v.findViewById(R.id.ageButton);
		countryBtn = (Button)v.findViewById(R.id.nat_button);
		main = (RelativeLayout)v.findViewById(R.id.mainProfileFragmentRL);
		// No request is pending when the view is built.
		opCount = 0;
		
		ageBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// With no stored or picked date, the dialog opens on 1 January 1970 (month 0).
				if(mDateString==null)
				{
				    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateCallBack, 1970, 0, 1);
				    dialog.show();
				}
				else
				{
					// Splits the stored "3/5/1990" into month 3, day 5 and year 1990; the month is
					// lowered by one because the dialog expects 0 to 11.
					StringTokenizer tok = new StringTokenizer(mDateString,"/");
			
					int month = Integer.valueOf(tok.nextToken());
					
					int day = Integer.valueOf(tok.nextToken());
					
					int year = Integer.valueOf(tok.nextToken());
					
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateCallBack, year, month-1, day);
				    dialog.show();
				}
			}
		});
		
		countryBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		        FragmentTransaction transaction = fragmentManager.beginTransaction();
		        
		        // The country picker is shown as a fragment through its own transaction; only the
		        // country name is kept, on the button text, which updateProfile later reads.
		        CountryPicker picker = new CountryPicker();
		        picker.setListener(new CountryPickerListener()
		        {
		            @Override
		            public void onSelectCountry(String name, String code)
		            {
		            	countryBtn.setText(name);
		            }
		        });
		        
		        transaction.add(picker, CountryPicker.class.getCanonicalName());
		        
		        transaction.commit();
			}
		});
		
		genderRadioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
		sitRadioGroup = (RadioGroup) v.findViewById(R.id.radioGroup2);
		orientRadioGroup = (RadioGroup) v.findViewById(R.id.radioGroup3);
		
		genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId)
		    {
		    }
		});
		
		// Restores the birth date and, when it parses, shows it the same way dateCallBack does.
		String birthday = prefs.getString("birthday", null);
		if(birthday!=null)
		{
			mDateString = birthday;
			
			try
	    	{
	    		Date d = new SimpleDateFormat("MM/dd/yyyy").parse(mDateString);
		    	
		    	String val = new SimpleDateFormat("dd MMM yyyy").format(d);
		    	
		    	ageBtn.setText(val);
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
		}
		
		String nat = prefs.getString("nationality", null);
		if(nat!=null)
		{
			countryBtn.setText(nat);
		}
		
		// Any stored value other than the male value checks radioButton2; with no stored value
		// gender becomes an empty string, so the orientation checks below can call
		// equalsIgnoreCase on it.
		String gender = prefs.getString("sex", null);
		if(gender!=null)
		{
			if(gender.equalsIgnoreCase(getString(R.string.male_request_value)))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton1);
				rb1.setChecked(true);
			}
			else
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton2);
				rb1.setChecked(true);
			}
		}
		else
			gender ="";
		
		// A stored value matching neither the single nor the couple value leaves both buttons
		// unchecked.
		String situation = prefs.getString("situazione", null);
		if(situation!=null)
		{
			if(situation.equalsIgnoreCase(getString(R.string.single_request_value)))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton3);
				rb1.setChecked(true);
			}
			else if(situation.equalsIgnoreCase(getString(R.string.couple_request_value)))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton4);
				rb1.setChecked(true);
			}
		}
		
		// Current values check a button directly; values that match none of the branches leave the
		// group unchecked.
		String orientation = prefs.getString("orientamento", null);
		if(orientation!=null)
		{
			if(orientation.equalsIgnoreCase(getString(R.string.like_men_request_value)))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton5);
				rb1.setChecked(true);
			}
			else if(orientation.equalsIgnoreCase(getString(R.string.like_women_request_value)))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton6);
				rb1.setChecked(true);
			}
			// Older stored values are converted to the new ones, based on the stored gender
			else if((orientation.equalsIgnoreCase(getString(R.string.omo_request_value)) && gender.equalsIgnoreCase(getString(R.string.male_request_value))) || 
					(orientation.equalsIgnoreCase(getString(R.string.etero_request_value)) && gender.equalsIgnoreCase(getString(R.string.female_request_value))))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton5);
				rb1.setChecked(true);
				
				// apply writes the converted value in the background, so the next start reads the
				// new value directly.
				prefs.edit().putString("orientamento", getString(R.string.like_men_request_value)).apply();
			}
			else if((orientation.equalsIgnoreCase(getString(R.string.etero_request_value)) && gender.equalsIgnoreCase(getString(R.string.male_request_value))) || 
					(orientation.equalsIgnoreCase(getString(R.string.omo_request_value)) && gender.equalsIgnoreCase(getString(R.string.female_request_value))))
			{
				RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton6);
				rb1.setChecked(true);
				
				prefs.edit().putString("orientamento", getString(R.string.like_women_request_value)).apply();
			}
		}
		
		usernameET = (EditText) v.findViewById(R.id.usernameET);
		
		// An absent username shows an empty field.
		String username = prefs.getString("username", "");
		usernameET.setText(username);
		
		userImage = (ImageView) v.findViewById(R.id.myImage);
		
		Button imageBtn = (Button) v.findViewById(R.id.buttonImage);
		// The dialog lists the items of R.array.group_image; index 0 starts the camera and any
		// other index opens the gallery.
		imageBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setItems(R.array.group_image, new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int which)
		           {
		        	   if(which==0)
		        	   {
		        		   takePicture();
		        	   }
		        	   else
		        	   {
		        		   pickPhoto();
		        	   }
		           }
				});
				
				builder.show();
			}
		});
		
		// The profile image URL is the base URL plus the user id and ".jpg"; an absent id gives
		// just ".jpg" after the base.
		String userId = prefs.getString("user_id", "");
		
		String url = Constants.getUSER_IMAGE_BASE_URL() + userId + ".jpg";
		
		userImage.setScaleType(ScaleType.CENTER_CROP);
		// Radius and border scale with screen density; at density 2 radius is 160 px and diff 4
		// px, so 156 and 4 are passed to getRectBorderedBitmap.
		final int radius = (int) (80 * getResources().getDisplayMetrics().density);
		final int diff = (int) (2 * getResources().getDisplayMetrics().density);
		BitmapDrawable bd= (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);
		userImage.setImageBitmap(Utils.getRectBorderedBitmap(bd.getBitmap(), radius - diff, diff));
		
		// The bundled placeholder stays shown until the remote image loads; on error nothing
		// changes.
		ImageManager.getInstance(getActivity().getApplicationContext()).getBitmap(url, true, new ImageListener()
		{
			@Override
			public void onSuccess(Bitmap bitmap)
			{
				userImage.setImageBitmap(Utils.getRectBorderedBitmap(bitmap, radius - diff, diff));
			}
			
			@Override
			public void onError()
			{
				
			}
		});
		
		// A freshly built view has no pending photo, so a later update sends only the profile data
		// until a new photo is chosen.
		imageChanged = false;
		
		Button updateBtn = (Button) v.findViewById(R.id.updateBtn);
		updateBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				updateProfile();
			}
		});
		
		// The two text buttons act as tabs: the selected one takes the theme color and is
		// disabled, and the advanced container is shown only for the advanced tab.
		final FrameLayout advancedContainer = (FrameLayout) v.findViewById(R.id.fragContainer);
		final TextView mainButton = (TextView) v.findViewById(R.id.mainBtn);
		final TextView advButton = (TextView) v.findViewById(R.id.advancedBtn);
		
		mainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				advButton.setTextColor(Color.parseColor("#777777"));
				advButton.setEnabled(true);
				
				mainButton.setTextColor(getResources().getColor(R.color.main_theme_color));
				mainButton.setEnabled(false);
				
				advancedContainer.setVisibility(View.GONE);
			}
		});
		
		advButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mainButton.setTextColor(Color.parseColor("#777777"));
				mainButton.setEnabled(true);
				
				advButton.setTextColor(getResources().getColor(R.color.main_theme_color));
				advButton.setEnabled(false);
				
				advancedContainer.setVisibility(View.VISIBLE);
			}
		});
		
		final GridView filterGrid = (GridView) v.findViewById(R.id.sheepGridView);
		
		final Button filterBtn = (Button) v.findViewById(R.id.updateSheepBtn);
		
		// Filters saved by setFilters are read back as a SheepFilterRequest; any exception while
		// parsing or reading the list leaves the map empty and the grid shows no saved selection.
		String filtersSaved = prefs.getString("filtersSaved", "{}");
		
		Map<String,String> items = new HashMap<String,String>();
		
		try
		{
			Gson gson = new Gson();
			
			List<SheepFilter> filters = gson.fromJson(filtersSaved, SheepFilterRequest.class).getFilterList();
			
			for(int i=0; i<filters.size(); i++)
			{
				String filter = filters.get(i).getName();
				
				// Name is used as both key and value, so a name repeated in the saved list appears
				// once.
				items.put(filter,filter);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		final SheepFilterAdapter adapter = new SheepFilterAdapter(getActivity().getApplicationContext(),items);
		filterGrid.setAdapter(adapter);
		
		filterBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sends whatever the adapter currently reports as selected, which may be an empty
				// list.
				List<String> list = adapter.getSelectedFilters();
				
				setFilters(list);
			}
		});
		
		filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Tapping a cell toggles that filter through the adapter by its name.
				String filter = adapter.getFilter(position);
				
				adapter.modifyItem(filter);
			}
		});
		
		// When filters are turned off in Constants, both button layouts are hidden.
		if(!Constants.FILTERS_ENABLED)
		{
			LinearLayout btnLayout = (LinearLayout) v.findViewById(R.id.btnLayout);
			btnLayout.setVisibility(View.GONE);
			
			LinearLayout btnLayout1 = (LinearLayout) v.findViewById(R.id.btnLayout1);
			btnLayout1.setVisibility(View.GONE);
		}
		
		// Logout asks for confirmation first; cancelling does nothing.
		Button logout = (Button) v.findViewById(R.id.logout_button);
		logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setTitle(R.string.alert_title);
            	builder.setMessage(R.string.alert_logout);
            	
            	builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
            	
            	builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The host activity receives LOGOUT_CODE as its result before it finishes.
						getActivity().setResult(LOGOUT_CODE);
						getActivity().finish();
					}
				});
            	
            	builder.show();
			}
		});
		
		return v;
	}
	
	/**
	 * Sets the main layout width to the screen width less 20 px and 40 dp; on a 1080 px screen at
	 * density 3 that is 1080 - 20 - 120 = 940 px.
	 */
	public void updateWidth()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		int w = dm.widthPixels;
		
		ViewGroup.LayoutParams ps = main.getLayoutParams();
		
		ps.width = w - 20 - (int) (40 * getResources().getDisplayMetrics().density);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The update menu item does the same as the update button.
		if(item.getItemId()==R.id.update)
		{
			updateProfile();
			
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a Utente with only the fields the user has set, sends it with a PUT and, when a new
	 * photo was chosen, uploads it too; preferences are updated only after the PUT answers.
	 */
	public void updateProfile()
	{
		DemoApplication application = (DemoApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        // Sends an analytics event through the application's default tracker before any request is
        // built.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Azione").setAction("Aggiornamento Profilo").build());
		
		final SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		
		final String userId = prefs.getString("user_id", "");
		
		final Utente utente = new Utente();
		
		// May be null when no date was ever set or stored.
		utente.setDatanascita(mDateString);
		
		String g = null;
		// getCheckedRadioButtonId returns -1 when nothing is checked, so a field whose group is
		// unchecked is left unset and not stored afterwards.
		if(genderRadioGroup.getCheckedRadioButtonId()>0)
		{
			if(genderRadioGroup.getCheckedRadioButtonId()==R.id.radioButton1)
				g = getString(R.string.male_request_value);
			else
				g = getString(R.string.female_request_value);
			
			utente.setSesso(g);
		}
		
		final String gender = g; 
		
		String nat = null;
		// The button still showing the placeholder text means no country was chosen.
		if(!countryBtn.getText().toString().equals(getString(R.string.wizard_select_country)))
		{
			utente.setNazionalita(countryBtn.getText().toString());
			
			nat = countryBtn.getText().toString();
		}
		
		final String nationality = nat;
		
		String o = null;
		if(orientRadioGroup.getCheckedRadioButtonId()>0)
		{
			if(orientRadioGroup.getCheckedRadioButtonId()==R.id.radioButton5)
				o = getString(R.string.like_men_request_value);
			else
				o = getString(R.string.like_women_request_value);
			
			utente.setOrientamentosessuale(o);
		}
		
		final String orientation = o; 
		
		String sit = null;
		if(sitRadioGroup.getCheckedRadioButtonId()>0)
		{
			if(sitRadioGroup.getCheckedRadioButtonId()==R.id.radioButton3)
				sit = getString(R.string.single_request_value);
			else
				sit = getString(R.string.couple_request_value);
			
			utente.setSituazionesentimentale(sit);
		}
		
		final String situation = sit;
		
		final String username = usernameET.getText().toString();
		// Only a trimmed name of at least 4 characters is sent; "  ab " trims to "ab", length 2,
		// so it is not sent and the field goes back to the stored name.
		if(username.trim().length()>=4)
			utente.setUsername(username.trim());
		else
			usernameET.setText(prefs.getString("username", ""));
		
		// One pending request for the profile data, plus one for the image upload
		opCount = (imageChanged)?2:1;
		
		// The user id is appended to the update URL; the final copies above let the response
		// listener store exactly the values that were sent.
		StringRequest objRequest = new StringRequest(Request.Method.PUT,Constants.getUPDATE_USER_URL() + userId,new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Utils.Log("####response = ");
				
				// Counts this reply down; with an image upload pending the dialog stays open until
				// that one answers too.
				opCount--;
				
				if(getActivity()!=null)
				{
					if(dialog!=null && opCount == 0)
						dialog.dismiss();
					
					if(response!=null)
					{
						Toast.makeText(getActivity().getApplicationContext(), R.string.operation_ok, Toast.LENGTH_LONG).show();
						
						Editor edit = prefs.edit();
						// The birth date is written even when null, while the other fields are
						// written only when set.
						edit.putString("birthday", mDateString);
						if(gender!=null)
							edit.putString("sex", gender);
						
						if(orientation!=null)
							edit.putString("orientamento", orientation);
						
						if(situation!=null)
							edit.putString("situazione", situation);
						
						if(nationality!=null)
							edit.putString("nationality", nationality);
						
						if(username.trim().length()>=4)
							edit.putString("username", username.trim());
						
						// commit writes synchronously, so the values are on disk before the
						// listener returns.
						edit.commit();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		            	builder.setTitle(R.string.alert_title);
		            	builder.setMessage(R.string.profile_error2);
		            	
		            	builder.setNegativeButton(R.string.alert_close, null);
		            	
		            	builder.show();
					}
				}
			}
		},errorListener)
		{
			@Override
	        public String getBodyContentType()
			{
	            return "application/json";
	        }
			
	    	@Override
		    public byte[] getBody() throws AuthFailureError
	    	{
				// Gson leaves null fields out of the JSON by default, so unset fields are not sent
				// at all.
				Gson gson = new Gson();
				
				String requestBody = gson.toJson(utente);
				
	            try
				{
	                return (requestBody == null) ? null : requestBody.getBytes("UTF-8");
	            }
	            catch (UnsupportedEncodingException uee)
	            {
	                uee.printStackTrace();
	                
	                return null;
	            }
	        }
	    };
	    
	    // The request uses the shared retry policy and its response is not cached, so every update
	    // reaches the server.
	    objRequest.setRetryPolicy(Utils.getDefaultPolicy());
	    
	    objRequest.setShouldCache(false);
	    
		// Each update builds a new Volley queue from the application context.
		RequestQueue mQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
		
		// A dialog left from an earlier request is closed before the new one is opened.
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		
		dialog =  ProgressDialog.show(getActivity(), "", getString(R.string.group_operation_loading));
		
		mQueue.add(objRequest);
		
		if(imageChanged)
		{
			// The photo is written to the external storage root as "<userId>.jpg" and that file is
			// sent as the upload.
			String root = Environment.getExternalStorageDirectory().toString();
			
			String filename = root + "/" + userId + ".jpg";
			
			File f = new File(filename);
			
			FileOutputStream out = null;

            try
            {
                out = new FileOutputStream(f);
                // JPEG at quality 100 keeps as much detail as JPEG allows for the image already
                // shrunk by onActivityResult.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    out.close();
                }
                catch (Throwable ignore) {}
            }
			
			// The user id travels as the "userID" form field beside the file part named
			// "userImage".
			Map<String, String> stringMap = new HashMap<String, String>();
	        stringMap.put("userID", userId);
	        
	        // Counts the failed upload down like a success, so the dialog can still close once the
	        // PUT has answered.
	        DemoMultipartRequest multipartRequest = new DemoMultipartRequest(Constants.getUPLOAD_USER_IMAGE_URL(),new Response.ErrorListener()
	        {
				@Override
			    public void onErrorResponse(VolleyError error)
				{
	            	Utils.Log("Send image error: " + error.getMessage());
	            	
	            	opCount--;
					
					if(getActivity()!=null)
					{
						if(dialog!=null && opCount == 0)
							dialog.dismiss();
		            	
		            	Toast.makeText(getActivity().getApplicationContext(), R.string.profile_error3, Toast.LENGTH_LONG).show();
					}
			        
			        if(error.networkResponse != null)
			        	Utils.Log("Send image error: " + error.networkResponse.statusCode);
			    }
			},new Response.Listener<String>()
			{
				@Override
			    public void onResponse(String response)
				{
					Utils.Log("Send image: " + response);
					
					opCount--;
					
					if(getActivity()!=null)
					{
						if(dialog!=null && opCount == 0)
							dialog.dismiss();
					}
			    }
			},f,"userImage",stringMap,null,getActivity());
			
			mQueue.add(multipartRequest);
			
			String url = Constants.getUSER_IMAGE_BASE_URL() + userId + ".jpg";
			// Removes the cached copy of the profile image so the next load fetches the new
			// upload.
			ImageManager.getInstance(getActivity()).clearCache(url);
		}
	}
	
	/**
	 * Creates an empty media store entry and hands its URI to the camera as the output target; the
	 * result arrives in onActivityResult with request code 0.
	 */
	private void takePicture()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Foto_" + System.currentTimeMillis());
		
		Uri tempPhotoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
		
		startActivityForResult(takePictureIntent, 0);
	}
	
	/**
	 * Lets the user pick any image; the result arrives in onActivityResult with request code 1.
	 */
	private void pickPhoto()
	{
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		
		startActivityForResult(i, 1);
	}
	
	/**
	 * Turns a camera or gallery result into a small, correctly rotated bitmap, shows it and marks
	 * it for upload; a cancelled result changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			try
			{
				if(requestCode == 0)
				{
					String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };

					// The latest image in the media store is the photo just taken
					Cursor fotoCursor = getActivity().managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED);
					
					// The query sorts by DATE_ADDED ascending, so the last row is the newest
					// image.
					fotoCursor.moveToLast();

					// Column 1 is DATA, the file path, by the order of the columns array.
					String fotoPath = fotoCursor.getString(1);
					File f = new File(fotoPath);
					
					// The EXIF tag is mapped to degrees for the three rotation tags;
					// ORIENTATION_NORMAL is 1, so it stays 1 and builds no matrix below.
					int angolo=0;
					try
					{
						ExifInterface exif = new ExifInterface(fotoPath);
						angolo = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						if(angolo==ExifInterface.ORIENTATION_ROTATE_90)
							angolo = 90;
						else if(angolo==ExifInterface.ORIENTATION_ROTATE_180)
							angolo = 180;
						else if(angolo==ExifInterface.ORIENTATION_ROTATE_270)
							angolo = 270;
					}
					catch(IOException ioe)
					{
						ioe.printStackTrace();
					}
					
					Matrix mtx = null;
					if (angolo > 1)
					{
				    	mtx = new Matrix();
				    	mtx.postRotate(angolo);
					}
				
					// inScaled false stops density scaling, and inSampleSize 2 decodes at half
					// width and half height, a quarter of the pixels.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					options.inSampleSize = 2;
					
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
					
					float density = getResources().getDisplayMetrics().density;
					int diff = (int) (2 * density);
					// Shrinks to 78 dp square, 156 px at density 2, applying the rotation matrix
					// when one was built.
					myBitmap = Utils.resizeBitmap(bitmap, (int) (78 * density),(int) (78 * density), mtx);
					
					userImage.setImageBitmap(Utils.getRectBorderedBitmap(myBitmap,(int) (78 * density), diff));
					
					imageChanged = true;
				}
				else
				{
					// Gallery branch: the content URI is turned into a file path so the file and
					// its EXIF data can be read.
					Uri selectedImage = data.getData();
					
					String realPath;
					
					// The way to read the path depends on the API level and, from KitKat on, on
					// whether the URI is a document URI.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(getActivity(), selectedImage);

					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(getActivity(), selectedImage))
						realPath = RealPathUtil.getRealPathFromURI_API19(getActivity(), selectedImage);

					else
						realPath = RealPathUtil.getRealPathFromURI_API11to18(getActivity(), selectedImage);
					
					Uri uriFromPath = Uri.fromFile(new File(realPath));
					// Only the size is read first, so a photo over 1 MiB is decoded at half its width
					// and height.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uriFromPath), null, options);
					options.inJustDecodeBounds = false;
					options.inScaled = false;
					
					// Width times height times 4 bytes per pixel is tested against 1,048,576; 640
					// x 480 gives 1,228,800 and is sampled at 2, while 500 x 500 gives 1,000,000
					// and is decoded in full.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 || options.outWidth * options.outHeight * 4 > (1024 * 1024))
						options.inSampleSize = 2;
					// A second stream is opened because the bounds pass has already read the first
					// one.
					Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uriFromPath), null, options);
					
					int angolo=0;
					try
					{
						ExifInterface exif = new ExifInterface(realPath);
						angolo = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						if(angolo==ExifInterface.ORIENTATION_ROTATE_90)
							angolo = 90;
						else if(angolo==ExifInterface.ORIENTATION_ROTATE_180)
							angolo = 180;
						else if(angolo==ExifInterface.ORIENTATION_ROTATE_270)
							angolo = 270;
					}
					catch(IOException ioe)
					{
						ioe.printStackTrace();
					}
					
					Matrix mtx = null;
					if (angolo > 1)
					{
				    	mtx = new Matrix();
				    	mtx.postRotate(angolo);
					}
					
					float density = getResources().getDisplayMetrics().density;
					int diff = (int) (2 * density);
					
					myBitmap = Utils.resizeBitmap(bitmap, (int) (78 * density),(int) (78 * density), mtx);
					
					userImage.setImageBitmap(Utils.getRectBorderedBitmap(myBitmap,(int) (78 * density), diff));

					imageChanged = true;
				}
			}
			catch(Exception ex)
			{
				// Any failure in either branch leaves the previous image, myBitmap and
				// imageChanged as they were.
				ex.printStackTrace();
			}
		}
		
		// The superclass is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the DATA column of the first row for a content URI; the finally block closes the
	 * cursor even on the return path.
	 */
	@SuppressWarnings("unused")
	private String getRealPathFromURI(Context context, Uri contentUri)
	{
		Cursor cursor = null;
		
	    try
	    { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        
	        return cursor.getString(column_index);
	    } 
	    finally
	    {
	        if (cursor != null)
	            cursor.close();
	    }
	}
	
	/**
	 * Result code the activity receives when the user confirms logout.
	 */
	public static final int LOGOUT_CODE = 897688;
	
	/**
	 * Posts the selected filter names for the stored user id as JSON; on success the same request
	 * object is saved as "filtersSaved", which onCreateView reads back to fill the grid.
	 */
	public void setFilters(List<String> list)
	{
		final SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		
		String userId = prefs.getString("user_id", "");
		
		final SheepFilterRequest objRequest = new SheepFilterRequest();
		objRequest.setUserID(userId);
		
		// An empty list sends an empty filters array.
		SheepFilter[] filters = new SheepFilter[list.size()];
		for(int i=0; i<list.size(); i++)
		{
			SheepFilter sf = new SheepFilter();
			sf.setName(list.get(i));
			
			filters[i] = sf;
		}
		
		objRequest.setFilters(filters);
		
		// The POST body is built in getBody below from objRequest.
		StringRequest request = new StringRequest(Request.Method.POST, Constants.getSET_USER_FILTER_URL(),new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Utils.Log("####response = ");
				
				if(getActivity()!=null)
				{
					// The dialog is dismissed as soon as this request answers, whatever opCount
					// holds.
					if(dialog!=null)
						dialog.dismiss();
					
					if(response!=null)
					{
						Toast.makeText(getActivity().getApplicationContext(), R.string.operation_ok, Toast.LENGTH_LONG).show();
						
						Editor edit = prefs.edit();
						
						Gson gson = new Gson();
						
						// The saved JSON has the same shape that onCreateView parses into a
						// SheepFilterRequest.
						String objString = gson.toJson(objRequest);
						
						edit.putString("filtersSaved", objString);
						
						edit.commit();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		            	builder.setTitle(R.string.alert_title);
		            	builder.setMessage(R.string.profile_error2);
		            	
		            	builder.setNegativeButton(R.string.alert_close, null);
		            	
		            	builder.show();
					}
				}
			}
		},errorListener)
		{
			@Override
	        public String getBodyContentType()
			{
	            return "application/json";
	        }
			
	    	@Override
		    public byte[] getBody() throws AuthFailureError
	    	{
				// The body is the same objRequest that is stored on success, encoded as UTF-8
				// JSON.
				Gson gson = new Gson();
				
				String requestBody = gson.toJson(objRequest);
				
	            try
				{
	                return (requestBody == null) ? null : requestBody.getBytes("UTF-8");
	            }
	            catch (UnsupportedEncodingException uee)
	            {
	                uee.printStackTrace();
	                
	                return null;
	            }
	        }
	    };
	    
	    request.setRetryPolicy(Utils.getDefaultPolicy());
	    
	    request.setShouldCache(false);
	    
		// Like updateProfile, each call builds a new queue and replaces any dialog still showing.
		RequestQueue mQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
		
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		
		dialog =  ProgressDialog.show(getActivity(), "", getString(R.string.group_operation_loading));
		
		// The shared errorListener counts this one request down to zero.
		opCount = 1;
		mQueue.add(request);
	}
}
