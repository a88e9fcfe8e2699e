/*
 * Runs a multi-page sign-up wizard held in a ViewFlipper. The page fragments push their values
 * into this activity through its setters, and the action-bar next item moves between pages. On the
 * last page, sendRegister sends the collected profile as JSON in a PUT to the update-user
 * endpoint. mCurrentPage tracks the flipper's shown child and decides what next does; onCreate can
 * start at page 1 or 2 from intent extras, and page 2 entry also fetches existing user details to
 * prefill the form. A successful update saves the values to shared preferences and, when filters
 * are enabled, a second POST stores the chosen filters before MainActivity starts.
 */
package it.quanoto.app.firstconfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.SheepFilter;
import it.quanoto.app.beans.SheepFilterRequest;
import it.quanoto.app.beans.SimpleFriend;
import it.quanoto.app.beans.Utente;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.RequestLoader;
import it.quanoto.app.utils.SideAnimations;
import it.quanoto.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewWizardActivity extends ActionBarActivity {

	private ViewFlipper mViewFlipper;
	/**
	 * Zero-based index of the child shown by mViewFlipper. Every showNext or showPrevious here is
	 * paired with a change to it, and onOptionsItemSelected branches on it: page 2 reads
	 * fragment2, page 3 fragment3, page 4 fragment4.
	 */
	private int mCurrentPage;
	
	/**
	 * Profile values filled in by the page fragments through the setters below and sent by
	 * sendRegister; telefono and email are also restored from shared preferences when onCreate
	 * resumes past the first page.
	 */
	private String telefono;
	private String email;
	private String birthday;
	private String username;
	private String nationality;
	private String orientSex;
	private String sitSex;
	private String prex;
	private String sex;
	
	/**
	 * Intent extra key; when true, onCreate jumps straight to the user info page (page 2) and
	 * prefills it from the server.
	 */
	public static final String ACCOUNT_NOT_COMPLETED = "account_not_completed";
	/**
	 * Progress dialog created by sendRegister and dismissed by whichever of its callbacks runs;
	 * the setFilters callbacks call dismiss on it again.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Filter names chosen on page 4, set by SheepFilterFragment.updateInfo and sent by setFilters
	 * after the profile update succeeds.
	 */
	private List<String> filterList;
	
	/**
	 * Kept from onCreateOptionsMenu so the next item (index 0) can be shown or hidden later; it is
	 * null until the menu has been created.
	 */
	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_wizard);

		setTitle(getString(R.string.app_name));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		mCurrentPage = 0;

		// Every read and write in this class uses this same preferences file name.
		SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
		// Two showNext calls move the flipper from child 0 to child 2, matching mCurrentPage = 2,
		// so the index and the shown page stay in step.
		if (getIntent().getBooleanExtra(ACCOUNT_NOT_COMPLETED, false)) {
			mCurrentPage = 2;
			mViewFlipper.showNext();
			mViewFlipper.showNext();
			telefono = prefs.getString("telefono", "");
			email = prefs.getString("email", "");
			getUserDetail();
		}else if(getIntent().getBooleanExtra("wait_code", false)){
			mCurrentPage = 1;
			mViewFlipper.showNext();
			telefono = prefs.getString("telefono", "");
			email = prefs.getString("email", "");
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wizard, menu);
		mMenu = menu;
		// The next item starts hidden; pages reveal it through setMenuVisibility once their input
		// allows moving on.
		setMenuVisibility(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.next_step) {
			// The user info fragment validates and stores its values, and the wizard advances only
			// when that succeeds. The sex fragment's state then decides whether next is shown;
			// this check also runs when validation failed.
			if (mCurrentPage == 2) {
				WizardUserInfoFragment fragment = (WizardUserInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment2);
				if (fragment.updateInfo(this)){
					nextStep();
				}
				WizardSexFragment fragment2 = (WizardSexFragment) getSupportFragmentManager().findFragmentById(R.id.fragment3);
				boolean visibility = fragment2.controlVisibility();
				setMenuVisibility(visibility);
			} else if (mCurrentPage == 3) {
				WizardSexFragment fragment = (WizardSexFragment) getSupportFragmentManager().findFragmentById(R.id.fragment3);
				fragment.updateInfo(this);
				if(Constants.FILTERS_ENABLED){
					nextStep();
					item.setIcon(R.drawable.ic_navigation_accept);
					// nextStep hides the item on every page except 3, so it has to be shown again
					// here for page 4.
					setMenuVisibility(true);
				}else{
					sendRegister();
				}
			} else if (mCurrentPage == 4) {
				// The filter selection must reach filterList before sendRegister, because its
				// success path passes that list to setFilters.
				SheepFilterFragment fragment = (SheepFilterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment4);
				fragment.updateInfo(this);
				sendRegister();
			}
		}
		// The superclass result is returned even for the handled next item.
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // When the SMS permission result arrives, the number page's code request is started
            // again. The null check covers the case where that fragment is not attached.
            case WizardNumberFragment.PERMISSION_REQUEST_SMS: {
                WizardNumberFragment fragment = (WizardNumberFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
                if (fragment != null) {
                	fragment.requestCode();
                }
                break;
            	}
        	}

    }

	/**
	 * Shared error handler for the profile PUT. It returns early when the activity is finishing so
	 * no dialog is shown on a closing window; otherwise it dismisses the progress dialog and shows
	 * a generic error alert.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (isFinishing()) {
				return;
			}
			dialog.dismiss();
			Utils.Log("####Update error = ");
			setSupportProgressBarIndeterminateVisibility(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(NewWizardActivity.this);
			builder.setTitle(R.string.alert_title);
			builder.setMessage(R.string.adduser_error1);
			builder.setNegativeButton(R.string.alert_close, null);
			builder.show();
		}
	};

	/**
	 * Builds a Utente from the collected fields and PUTs it to the update URL with user_id
	 * appended. For example, a stored id "42" gives the base URL followed by "42". A missing id
	 * falls back to "" and leaves only the base URL.
	 */
	private void sendRegister() {
		setSupportProgressBarIndeterminateVisibility(true);
		final Utente utente = new Utente();
		final SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
		String userId = prefs.getString("user_id", "");
		utente.setDatanascita(birthday);
		utente.setOrientamentosessuale(orientSex);
		utente.setSesso(sex);
		utente.setSituazionesentimentale(sitSex);
		utente.setUsername(username);
		utente.setTelefono(telefono);
		utente.setEmail(email);
		utente.setNazionalita(nationality);

		// Assigned before the request is queued, so both callbacks can dismiss it.
		dialog = ProgressDialog.show(this, "", getString(R.string.group_operation_loading));
		
		StringRequest strRequest = new StringRequest(Request.Method.PUT, Constants.getUPDATE_USER_URL()+userId, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
                if(isFinishing()){
                    return;
                }
                setSupportProgressBarIndeterminateVisibility(false);
				// error stays true unless the save block reaches error = false, so a null response
				// or an exception while saving leads to the alert below.
				int errMess = R.string.adduser_error1;
				boolean error = true;
				Utils.Log("####Update response = " + response);
				if (dialog != null) {
					dialog.dismiss();
				}
				if (response != null) {
					try {
						// Each apply commits the editor's pending changes. account_completed is
						// written last, after all profile values.
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("birthday", birthday).apply();	
						edit.putString("sex", sex).apply();
						edit.putString("orientamento", orientSex).apply();
						edit.putString("situazione", sitSex).apply();
						edit.putString("username", username).apply();
						edit.putString("nationality", nationality).apply();
						edit.putString("telefono", telefono).apply();
						edit.putString("email", email).apply();
						edit.putBoolean("account_completed", true).apply();
						error = false;
						// With filters enabled, setFilters' callbacks take over navigation to
						// MainActivity. Without them, MainActivity starts at once with the
						// get_details extra.
						if(Constants.FILTERS_ENABLED){
							setFilters(filterList, prefs.getString("user_id", ""));
						}else{
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							intent.putExtra("get_details", true);
							startActivity(intent);
							finish();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				if (error) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NewWizardActivity.this);
					builder.setTitle(R.string.alert_title);
					builder.setMessage(errMess);
					builder.setNegativeButton(R.string.alert_close, null);
					builder.show();
				}
			}
		}, errorListener) {
			@Override
			public String getBodyContentType() {
				return "application/json";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				Gson gson = new Gson();
				String data = gson.toJson(utente);
				byte[] body = null;
				try {
					body = data.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return body;
			}
		};
		// A 60 000 ms first timeout, one retry and a backoff multiplier of 1; Volley adds timeout
		// times multiplier, so the retry waits 60 000 + 60 000 = 120 000 ms.
		strRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
		// Caching is off, so a retry goes to the server again instead of reusing a cached reply.
		strRequest.setShouldCache(false);
		RequestLoader.getInstance(getApplicationContext()).getQueue().add(strRequest);
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_title);
		builder.setMessage(R.string.wizard_back);
		builder.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.alert_cancel, null);
		builder.show();
	}

	/**
	 * Slides the next page in from the right, then increments mCurrentPage. The next item is
	 * hidden on every page except 3, so each page must re-enable it. mMenu must already exist
	 * here, since this call has no catch.
	 */
	public void nextStep() {
		mViewFlipper.setInAnimation(SideAnimations.inFromRightAnimation());
		mViewFlipper.setOutAnimation(SideAnimations.outToLeftAnimation());
		mViewFlipper.showNext();
		mCurrentPage++;
		if(mCurrentPage != 3){
			mMenu.getItem(0).setVisible(false);
		}
	}

	/**
	 * Steps the index and the flipper back together, then removes the stored wait_code preference.
	 */
	public void goBack() {
		mCurrentPage--;
		mViewFlipper.showPrevious();
		SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
		prefs.edit().remove("wait_code").apply();
	}
	
	/**
	 * The catch covers a null mMenu before the menu is created, or a missing item; the failure is
	 * only printed.
	 */
	public void setMenuVisibility(boolean b){
		try{
			mMenu.getItem(0).setVisible(b);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getTelefono() {
		return telefono;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPrex(String prex) {
		this.prex = prex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setOrientSex(String orientSex) {
		this.orientSex = orientSex;
	}

	public void setSitSex(String sitSex) {
		this.sitSex = sitSex;
	}
	
	public void setFilterList(List<String> filterList){
		this.filterList = filterList;
	}
	
	/**
	 * Wraps each name in a SheepFilter, in list order, and POSTs them with the user id as JSON. An
	 * empty list gives an empty array. Success or failure, both callbacks start MainActivity and
	 * finish the wizard, so a filter error never blocks leaving it.
	 */
	public void setFilters(final List<String> filterList, final String id){
		final SheepFilterRequest objRequest = new SheepFilterRequest();
		objRequest.setUserID(id);
		SheepFilter[] filters = new SheepFilter[filterList.size()];
		for(int i = 0; i < filterList.size(); i++){
			SheepFilter sf = new SheepFilter();
			sf.setName(filterList.get(i));
			filters[i] = sf;
		}
		objRequest.setFilters(filters);
		StringRequest request = new StringRequest(Request.Method.POST, Constants.getSET_USER_FILTER_URL(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Utils.Log("####Set filter response = ");
				dialog.dismiss();
				if(response != null){
					Gson gson = new Gson();
					// The preference keeps the same JSON that was sent as the request body.
					String objString = gson.toJson(objRequest);
					SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("filtersSaved", objString);
					edit.apply();
				}else{
					// A null response only shows a toast; navigation below still happens.
					Toast.makeText(getApplicationContext(), R.string.profile_error4, Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				Utils.Log("####Set filter error = " + error.getMessage());
				Toast.makeText(getApplicationContext(), R.string.profile_error4, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		}){
			 @Override
    		 public String getBodyContentType() {
    		    return "application/json";
    		 }
    		     
    		 @Override
    		 public byte[] getBody() throws AuthFailureError {
    		     Gson gson = new Gson();
    		     String data = gson.toJson(objRequest);
    		     byte[] body = null;
    		     try {
    				body = data.getBytes("UTF-8");
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    		     return body;
    		 }
		};
		// Uses the app's shared default retry policy rather than the 60 second policy of the
		// profile update.
		request.setRetryPolicy(Utils.getDefaultPolicy());
		request.setShouldCache(false);
		RequestLoader.getInstance(getApplicationContext()).getQueue().add(request);
	}
	
	/**
	 * Sends the user id in a JSON POST to the flush endpoint; the response and any error are only
	 * logged and change no state here.
	 */
	public void flushAddressBook(final String userID){
		final SimpleFriend object = new SimpleFriend();
		object.setUserID(userID);
		StringRequest request = new StringRequest(Request.Method.POST, Constants.getFLUSH_ADDRESS_BOOK(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Utils.Log("###flushAddressBook response: "+response);
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.Log("###flushAddressBook error: "+error.getMessage());
			}
		}){
		 @Override
		 public String getBodyContentType() {
		    return "application/json";
		 }
		     
		 @Override
		 public byte[] getBody() throws AuthFailureError {
		     Gson gson = new Gson();
		     String data = gson.toJson(object);
		     byte[] body = null;
		     try {
				body = data.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		     return body;
		 }
		};
		request.setRetryPolicy(Utils.getDefaultPolicy());
		request.setShouldCache(false);
		RequestLoader.getInstance(getApplicationContext()).getQueue().add(request);
	}
	
		
	/**
	 * GETs the stored user's details and fills the wizard widgets by looking up view ids in the
	 * activity's own layout. Any exception while reading or parsing is caught and printed, and the
	 * fields after it stay unfilled.
	 */
	public void getUserDetail(){
		SharedPreferences sharedPref = getSharedPreferences("shared_preferences", MODE_PRIVATE);
		String user_id = sharedPref.getString("user_id", "");

		StringRequest request = new StringRequest(Request.Method.GET, Constants.getUSER_DETAILS_URL()+user_id, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Utils.Log("###userdetails response: "+response);
				try{
					Gson gson = new Gson();
					Utente user = gson.fromJson(response, Utente.class);
					String name = user.getUsername();
					if(name != null){
						EditText et = (EditText) findViewById(R.id.username);
						et.setText(name);
					}
						
					String email = user.getEmail();
					if(email != null){
						EditText et = (EditText) findViewById(R.id.userInfoEmail);
						et.setText(email);
					}
					
					String s = user.getSesso();
					String orient = user.getOrientamentosessuale();
					RadioGroup rg;
					// The orientation buttons are chosen either from the like-men/like-women
					// values or from omo/etero combined with sex. For example, etero with male
					// selects radioButton4, the same button as like-women.
					if (orient != null) {
						rg = (RadioGroup) findViewById(R.id.radioGroup2);
						if (orient.equalsIgnoreCase(getString(R.string.like_men_request_value))) {
							rg.check(R.id.radioButton3);
						} else if (orient.equalsIgnoreCase(getString(R.string.like_women_request_value))) {
							rg.check(R.id.radioButton4);
						}else if ((orient.equalsIgnoreCase(getString(R.string.omo_request_value)) && s.equalsIgnoreCase(getString(R.string.male_request_value)))||
								(orient.equalsIgnoreCase(getString(R.string.etero_request_value)) && s.equalsIgnoreCase(getString(R.string.female_request_value)))) {
							rg.check(R.id.radioButton3);
						}else if ((orient.equalsIgnoreCase(getString(R.string.etero_request_value)) && s.equalsIgnoreCase(getString(R.string.male_request_value)))||
								(orient.equalsIgnoreCase(getString(R.string.omo_request_value)) && s.equalsIgnoreCase(getString(R.string.female_request_value)))) {
							rg.check(R.id.radioButton4);
						}
					}

					String sit = user.getSituazionesentimentale();
					if(sit != null){
						// Relationship status is matched case-sensitively, while orientation above
						// ignores case.
						rg = (RadioGroup) findViewById(R.id.radioGroup1);
						if (sit.equals(getString(R.string.single_request_value))) {
							rg.check(R.id.radioButton1);
						} else if (sit.equals(getString(R.string.couple_request_value))) {
							rg.check(R.id.radioButton2);
						}
					}
						
					String nat = user.getNazionalita();
					if(nat != null){
						Button b = (Button) findViewById(R.id.nat_button);
						b.setText(nat);
					}
					
					if(user.getDatanascita() != null){
						Button ageBtn = (Button) findViewById(R.id.ageButton);
						// The 'Z' is a quoted literal, so the date is parsed in the default time
						// zone and keeps its calendar day. For example, 1990-05-17T00:00:00.000Z
						// shows as 17 May 1990, with the month name in the default locale.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		                SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy");
		                Date date = format.parse(user.getDatanascita());
                        ageBtn.setText(format2.format(date));
					}
					if(s != null){
						rg = (RadioGroup) findViewById(R.id.radioGroup);
						if (s.equals(getString(R.string.male_request_value))) {
							rg.check(R.id.radioButton1);
						} else if (s.equals(getString(R.string.female_request_value))) {
							rg.check(R.id.radioButton2);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.Log("###userdetails error: "+error.getMessage());
			}
		});
		request.setRetryPolicy(Utils.getDefaultPolicy());
		request.setShouldCache(false);
		RequestLoader.getInstance(getApplicationContext()).getQueue().add(request);
	}
	
}
