/*
 * Lets the user name a new friend group, tick its members in a list, optionally pick a picture
 * from the camera or gallery, and create the group on the server. onCreate fills the list from the
 * launching intent, and friendReceiver replaces that list whenever a fresher one is broadcast.
 * Confirming in the menu checks the input, builds an AddGroupRequest from the ticked rows and
 * posts it as JSON through sendRequest. AddGroupListener sends the reply to creationOk or
 * handleError; creationOk uploads the chosen picture first if there is one, and closeActivity
 * returns the new FriendGroup. The progress dialog opened in sendRequest is dismissed by
 * handleError or closeActivity.
 */
package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.AddGroupRequest;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.beans.SimpleFriend;
import it.quanoto.app.contacts.ContactManager;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.network.DemoMultipartRequest;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.RealPathUtil;
import it.quanoto.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewGroupActivity extends AppCompatActivity 
{
    /**
     * Result extra key under which closeActivity stores the created FriendGroup.
     */
    public static final String NEW_GROUP = "new_group";
    /**
     * Result code passed to setResult on success, so callers compare against this value rather
     * than RESULT_OK.
     */
    public static final int GROUP_CREATED = 2875;
    /** Nome del gruppo. */
    private EditText groupName;
    /** Lista degli amici da cui selezionare. */
    private List<Friend> listFriends;
    /** Dialog di progress. */
    private ProgressDialog dialog;
    /** Request queue utilizzata per creare il gruppo. */
    private RequestQueue queue;
    /**
     * Upper bound in characters for the group name, checked on confirm; a 31-character name gets
     * the same toast as an empty one.
     */
    private static final int MAX_LENGTH = 30;
    private ImageView groupImage;
    /**
     * Resized and rotated picture made in onActivityResult; creationOk reads it only when
     * imageChanged is true.
     */
    private Bitmap groupBitmap;
    /**
     * Set true only as the last step of a successful decode; it decides whether creationOk uploads
     * a picture.
     */
    private boolean imageChanged;
    /**
     * Friends ticked at confirm time, refilled on each confirm and copied into the FriendGroup
     * that closeActivity returns.
     */
    private List<Friend> addedFriends;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_group);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);
        setTitle(R.string.new_group);
        
        if(getSupportActionBar() != null)
        {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        // Paired with unregisterReceiver in onDestroy; while registered, a "friends_updated"
        // broadcast replaces the list shown here. Local, so only this app's ContactManager sends it.
        IntentFilter friendFilter = new IntentFilter("friends_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(friendReceiver, friendFilter);

        setListenerToRootView();
        imageChanged = false;
        String id = getIntent().getStringExtra("current_id");
        // Sorting happens before the adapter receives the list, so row positions equal indexes
        // into listFriends; onOptionsItemSelected relies on that when it maps ticked positions
        // back to friends.
        listFriends = (List<Friend>)getIntent().getSerializableExtra("current friends");
        Collections.sort(listFriends);
        DemoApplication app = (DemoApplication)getApplication();
        FriendAdapter adapter = new FriendAdapter(app, getApplicationContext(), listFriends, true,false);
        
        if(id != null) 
        {
        	// Pre-ticks the friend whose id came in the "current_id" extra, when the caller passes
        	// one.
        	adapter.setSelectedFriend(id);
        }
        
        addedFriends = new ArrayList<Friend>();

        ListView list = (ListView) findViewById(R.id.listView1);
        // Pictures load only once scrolling stops, so a fling does not request an image for every
        // row that passes by.
        list.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadFriendImages();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
        list.setAdapter(adapter);
        // The first load waits 500 ms because loadFriendImages walks only the list's existing
        // child views, and none exist until the list has been laid out.
        new Handler().postDelayed(new Runnable() 
        {
				@Override
				public void run() {
					loadFriendImages();
				}
			}, 500);
        
        TextView empty = (TextView) findViewById(R.id.emptyFriends);
        
        // The empty-list message is hidden as soon as at least one friend is present.
        if(listFriends != null && listFriends.size() > 0) {
        	empty.setVisibility(View.GONE);
        }
        
        groupName = (EditText) findViewById(R.id.editText1);
        groupImage = (ImageView) findViewById(R.id.imageView1);
        groupImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
     // Get dimensions.
		int imageWidth = (int)(getResources().getDisplayMetrics().density * 80);
		// At density 2.0 the width is 160 px and the border 4 px, so the placeholder is drawn at
		// 156 px with a 4 px border.
		int border = (int)(getResources().getDisplayMetrics().density * 2);
		
		// Set custom image.
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.group_placeholder);
		groupImage.setImageBitmap(Utils.getRectBorderedBitmap(bd.getBitmap(),imageWidth-border,border));
		
		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(NewGroupActivity.this);
				// Index 0 of R.array.group_image opens the camera and any other index opens the
				// gallery, so the array's order must match.
				adb.setItems(R.array.group_image, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							takePicture();
						}
						else {
							pickPhoto();
						}
					}
				});
				adb.show();
			}
		});
        
        // getFriends' result is not used here; the list on screen changes only when friendReceiver
        // gets a "friends_updated" broadcast.
        ContactManager mgr = new ContactManager(this);
        mgr.getFriends();
    }

	@Override
	protected void onStart() 
	{
		LifecycleManager.onActivityStarted(getApplicationContext());
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		LifecycleManager.onActivityStopped(getApplicationContext());
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		// The queue is created only on the first confirm, hence the null check.
		if(queue != null) {
			queue.stop();
		}
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(friendReceiver);
		
		super.onDestroy();
	}

	/**
	 * Sorts the broadcast list the same way as onCreate and hands it to the existing adapter, so
	 * positions keep matching listFriends.
	 */
	private BroadcastReceiver friendReceiver = new BroadcastReceiver() 
	{	
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			listFriends = (List<Friend>)intent.getSerializableExtra("current friends");
			Collections.sort(listFriends);
			
			ListView list = (ListView) findViewById(R.id.listView1);
			FriendAdapter adapter = (FriendAdapter)list.getAdapter();
			adapter.updateList(listFriends);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_filter, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays true for the confirm item; other items take the value returned by super.
		boolean flag = true;

		if(item.getItemId() == R.id.confirm)
		{
			String name = groupName.getText().toString();
			// A name that is blank after trimming, or longer than MAX_LENGTH before trimming, is
			// rejected; surrounding spaces count toward the limit and the name is sent untrimmed.
			if(name.trim().length() <= 0 || name.length() > MAX_LENGTH) {
				Toast.makeText(getApplicationContext(), R.string.new_group_no_name, Toast.LENGTH_LONG).show();
				return true;
			}
			
			ListView list = (ListView) findViewById(R.id.listView1);
			FriendAdapter adapter = (FriendAdapter)list.getAdapter();
			
			// At least one ticked row is required before anything is sent.
			if(adapter.getPositions().size() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.new_group_no_friend, Toast.LENGTH_LONG).show();
				return true;
			}
			
	    	// Cleared so that a retry after a failed request does not add the same friends twice.
	    	addedFriends.clear();
	    	
			SharedPreferences settings = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
			String userID = settings.getString("user_id", "");
			
			AddGroupRequest request = new AddGroupRequest();
			request.setName(name);
			request.setUserID(userID);
	    	
	    	SimpleFriend[] sel = new SimpleFriend[adapter.getPositions().size()];
	    	
	    	for(int i = 0; i < sel.length; i++)
	    	{
	    		SimpleFriend f = new SimpleFriend();
	    		// valueAt(i) yields the i-th stored row position. For example, ticked rows 0 and 3
	    		// give two SimpleFriend entries carrying those friends' user ids, and only the
	    		// user id is sent.
	    		int pos = adapter.getPositions().valueAt(i);
	    		Friend ff = listFriends.get(pos);
	    		addedFriends.add(ff);
	    		f.setUserID(ff.getUserID());
	    		sel[i] = f;
	    	}
	    	
	    	request.setFriends(sel);
	    	sendRequest(request);
		}
		else {
			if(item.getItemId() == android.R.id.home) {
				finish();
			}
			// The home item finishes the screen and is still passed to super, whose return value
			// becomes the result.
			flag = super.onOptionsItemSelected(item);
		}

		return flag;
	}
	
	/**
	 * Static and holding the screen only weakly, so a pending request does not keep a destroyed
	 * screen alive; if the screen has been collected, the reply is only logged.
	 */
	public static class AddGroupListener implements Response.Listener<String>, Response.ErrorListener
	{
		WeakReference<NewGroupActivity> weak;
		
		public AddGroupListener(NewGroupActivity f) {
			weak = new WeakReference<>(f);
		}

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Utils.Log("###AddFriendGroup error: " + error.getMessage());
			NewGroupActivity f = weak.get();
			
			if(f != null) {
				f.handleError();
			}
		}
		
		@Override
		public void onResponse(String response) 
		{
			Utils.Log("###AddFriendGroup update: response: " + response);
			NewGroupActivity f = weak.get();
			
			if(f != null) 
			{
				if(response != null && response.length() > 0)
				{
					// The reply is treated as the group id with every double quote removed, so a
					// JSON string such as "\"42\"" becomes 42. A null or empty reply counts as a
					// failure.
					response = response.replaceAll("\"", "");
					f.creationOk(response);
				}
				else {
					f.handleError();
				}
			}
		}
	}
	
	private void sendRequest(final AddGroupRequest objectRequest)
    {
    	// Dismissing any earlier dialog keeps a second confirm from stacking two progress dialogs.
    	if(dialog != null && dialog.isShowing()) {
    		dialog.dismiss();
    	}
    	
    	// Stays open until handleError or closeActivity dismisses it.
    	dialog = ProgressDialog.show(this, "", getString(R.string.group_operation_loading));
    	// One queue for the screen, made on the first confirm; creationOk reuses it for the image
    	// upload, and onDestroy stops it.
    	if(queue == null) {
    		queue = Volley.newRequestQueue(getApplicationContext());
    	}
    	AddGroupListener l = new AddGroupListener(this);
    	StringRequest request = new StringRequest(Request.Method.POST, Constants.getADD_FRIEND_GROUP_URL(), 
				l, l)
		{
    		/* (non-Javadoc)
    		 * @see com.android.volley.Request#getBody()
    		 */
    		@Override
    		public byte[] getBody() throws AuthFailureError 
    		{
    			byte[] bodyData = null;

    			Gson gson = new Gson();
    			
    			try {
    				// The request is serialised with Gson each time Volley asks for the body;
    				// UTF-8 support is mandatory in Java, so the empty-body fallback is only a
    				// formal catch.
    				bodyData = gson.toJson(objectRequest).getBytes("UTF-8");
    			} catch (UnsupportedEncodingException e) 
    			{
    				e.printStackTrace();
    				bodyData = "".getBytes();
    			}
    			
    			return bodyData;
    		}
    		
    		/* (non-Javadoc)
    		 * @see com.android.volley.Request#getBodyContentType()
    		 */
    		@Override
    		public String getBodyContentType() 
    		{
    			return "application/json";
    		}
		};
		
		// Caching is disabled because each POST creates a new group.
		request.setRetryPolicy(Utils.getDefaultPolicy());
		request.setShouldCache(false);
		queue.add(request);
    }
	
    private void takePicture()
    {
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	
    	ContentValues values = new ContentValues();
    	values.put(MediaStore.Images.Media.TITLE, "Foto_" + System.currentTimeMillis());
    	// The insert creates an empty MediaStore row for the camera to write the photo into
    	// through EXTRA_OUTPUT. Request code 0 marks the camera and code 1 the gallery in
    	// onActivityResult.
    	Uri tempPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	
    	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
    	startActivityForResult(takePictureIntent, 0);
    }
    
    private void pickPhoto()
    {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*");
    	startActivityForResult(intent, 1);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (resultCode == RESULT_OK) 
    	{
    		try {
    			// The camera branch does not reuse the inserted Uri. It queries all external
    			// images ordered by DATE_ADDED, takes the last row as the newest photo and reads
    			// column 1, DATA, as the file path.
    			if (requestCode == 0) 
        		{
            		String[] filePathColumn = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
            		Cursor fotoCursor =  managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, null, null, MediaStore.MediaColumns.DATE_ADDED);
            		fotoCursor.moveToLast();
            		
            		String filePath = fotoCursor.getString(1);
            		File file = new File(filePath );
            		long dimension = file.length();
            		int rotate = 0;
            			
            		try {
            			ExifInterface exif = new ExifInterface(filePath);
            			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            			
            			// EXIF orientation is mapped to clockwise degrees; any other value,
            			// including mirrored ones, leaves the rotation at 0.
            			if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            				rotate = 90;
            			}
            			else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            				rotate = 180;
            			}
            			else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            				rotate = 270;
            			}
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            		
            		Matrix mtx = new Matrix();
            		mtx.postRotate(rotate);
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false keeps the decoder from rescaling pixels by screen density.
                    options.inScaled = false;
                    
                    // Files above 1 MiB (1048576 bytes) decode at half width and height, so a
                    // 4000x3000 photo becomes 2000x1500, a quarter of the memory.
                    if (dimension > 1024 * 1024) {
            			options.inSampleSize = 2;
            		}
            		
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            		float density = getResources().getDisplayMetrics().density;
            		int border = (int)(2 * density);
                    // Scaled to a 78 dp square with the rotation applied; at density 3.0 that is
                    // 234 px with a 6 px border.
                    groupBitmap = Utils.resizeBitmap(bitmap, (int)(78 * density), (int)(78 * density), mtx);
            		groupImage.setImageBitmap(Utils.getRectBorderedBitmap(groupBitmap, (int)(78 * density), border));
            		imageChanged = true;
        		}
        		else 
        		{
            		Uri selectedImage = data.getData();
            		String picturePath = null;
            		
            		// The gallery Uri is turned into a file path by a helper chosen by API level:
            		// below 11, 19 and up for document Uris, and the 11 to 18 helper for
            		// everything else.
            		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            			picturePath = RealPathUtil.getRealPathFromURI_BelowAPI11(getApplicationContext(), selectedImage);
            		}
            		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 
            			DocumentsContract.isDocumentUri(getApplicationContext(), selectedImage))
            		{
            			picturePath = RealPathUtil.getRealPathFromURI_API19(getApplicationContext(), selectedImage);
            		}
            		else {
            			picturePath = RealPathUtil.getRealPathFromURI_API11to18(getApplicationContext(), selectedImage);
            		}
            		
            		// The path is turned back into a file Uri and decoded at full size, with none
            		// of the size-based sampling used in the camera branch.
            		Uri outUri = Uri.fromFile(new File(picturePath));
            		InputStream in = getContentResolver().openInputStream(outUri);
            		Bitmap bitmap = BitmapFactory.decodeStream(in);
            		in.close();
            		int rotate = 0;
            			
            		try {
            			ExifInterface exif = new ExifInterface(picturePath);
            			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            			
            			if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            				rotate = 90;
            			}
            			else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            				rotate = 180;
            			}
            			else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            				rotate = 270;
            			}
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            		
            		Matrix mtx = new Matrix();
            		mtx.postRotate(rotate);
            		float density = getResources().getDisplayMetrics().density;
            		int border = (int)(2 * density);
            		groupBitmap = Utils.resizeBitmap(bitmap, (int)(78 * density), (int)(78 * density), mtx);
            		groupImage.setImageBitmap(Utils.getRectBorderedBitmap(groupBitmap, (int)(78 * density), border));
            		imageChanged = true;
            	}
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
        // super runs for every result, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @SuppressLint("NewApi")
    private String getRealPathFromURI(Context context, Uri contentUri) 
    {
        Cursor cursor = null;
        
    	try {
    		String[] proj = { MediaStore.Images.Media.DATA };
    		cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    		cursor.moveToFirst();
    		
    		return cursor.getString(column_index);
    	}
    	finally {
    		if(cursor != null) {
    			cursor.close();
    		}
    	}
    }
    
    /**
     * Leaves the user on this screen with the input intact, so confirming again resends the
     * request.
     */
    public void handleError()
    {
    	dialog.dismiss();
    	AlertDialog.Builder adb = new AlertDialog.Builder(NewGroupActivity.this);
    	adb.setTitle(R.string.alert_title);
    	adb.setMessage(R.string.add_group_error);
    	adb.setNegativeButton(R.string.alert_close, null);
    	adb.show();
    }

    public void creationOk(final String groupID)
    {
    	// With a picture, it writes groupID.jpg at JPEG quality 100 to the external storage root,
    	// then uploads it as the "groupImage" part with a groupID field. Both the upload's success
    	// and its failure end in closeActivity.
    	if(imageChanged)
    	{
    		String path = Environment.getExternalStorageDirectory() + "/" + groupID + ".jpg";
    		File f = new File(path);
    		FileOutputStream out = null;
    		
    		try {
    		    out = new FileOutputStream(f);
    		    groupBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    		}
    		catch (Exception e) {
    		    e.printStackTrace();
    		    // Without the file there is nothing to upload; the group itself is made.
    		    Toast.makeText(getApplicationContext(), R.string.group_image_error, Toast.LENGTH_LONG).show();
    		    closeActivity(groupID);
    		    return;
    		}
    		finally {
    		    try {
    		        // Throwable is caught so that closing a stream that never opened, and is still
    		        // null, throws nothing further.
    		        out.close();
    		    } 
    		    catch (Throwable ignore) {}
    		}
    		
    		Map<String, String> stringMap = new HashMap<>();
    		stringMap.put("groupID", groupID);
    		
    		DemoMultipartRequest multipartRequest = new DemoMultipartRequest(Constants.getUPLOAD_GROUP_IMAGE_URL(), 
    				
    			new Response.ErrorListener() 
    			{  
    			      
    			     @Override  
    			     public void onErrorResponse(VolleyError error) 
    			     {
    			    	 Utils.Log("Send image error: " + error.getMessage());
    			    	 Toast.makeText(getApplicationContext(), R.string.group_image_error, Toast.LENGTH_LONG).show();
    			    	 
    			    	 if(error.networkResponse != null) {
    			    		 Utils.Log("Send image error: " + error.networkResponse.statusCode);
    			    	 }
    			    	 
    			    	 closeActivity(groupID);
    			     }  
    			}, 
    			
    			new Response.Listener<String>() {  
    			 
				@Override
				public void onResponse(String response) 
				{
					Utils.Log("Send image: " + response);
					// Chiude l'attività.
					closeActivity(groupID);
				}
			}, f, "groupImage", stringMap, null, getApplicationContext());
    		
    		// queue is non-null here because sendRequest created it before the reply that led to
    		// this call.
    		queue.add(multipartRequest);
    	}
    	else {
    		// Chiude l'attività.
    		closeActivity(groupID);
    	}
    }
	
    /**
     * Builds the group for the caller. The image URL is always base + id + ".jpg", even when no
     * picture was uploaded, and a last-download value of 0 is set.
     */
    private void closeActivity(String groupID)
    {
    	dialog.dismiss();
    	
		Toast.makeText(getApplicationContext(), R.string.group_created, Toast.LENGTH_LONG).show();
		FriendGroup fg = new FriendGroup();
		fg.setId(groupID);
		fg.setName(groupName.getText().toString());
		fg.setFriends(addedFriends.toArray(new Friend[addedFriends.size()]));
		fg.setLastDownload(0);
		fg.setVisible(true);
		fg.setImageUrl(Constants.getGROUP_IMAGE_BASE_URL() + groupID + ".jpg");

		Intent data = new Intent();
		data.putExtra(NEW_GROUP, fg);
		setResult(GROUP_CREATED, data);
		finish();
    }
    
    /**
     * Walks only the list rows currently on screen. Each userPhoto view's tag must hold its
     * Friend; friends without an image URL are skipped, and each picture is rounded to the view's
     * current width with a 2 dp border.
     */
    private void loadFriendImages()
    {
    	ListView list = (ListView) findViewById(R.id.listView1);
    	ImageManager man = ImageManager.getInstance(getApplicationContext());
    	
    	for(int j = 0; j < list.getChildCount(); j++)
    	{
    		View view = list.getChildAt(j);
        	final ImageView image = view.findViewById(R.id.userPhoto);
        	
        	if(image != null) 
        	{
        		final Friend f = (Friend)image.getTag();
        		
        		if(f.getImageUrl() != null) 
        		{
        			man.getBitmap(f.getImageUrl(), true, new ImageManager.ImageListener() {
						
						@Override
						public void onSuccess(Bitmap bitmap) {
							// A row reused for another friend meanwhile keeps that friend's picture.
							if (image.getTag() != f)
								return;
							int border = (int)(getResources().getDisplayMetrics().density * 2);
					    	image.setImageBitmap(Utils.getRoundedBitmap(bitmap, image.getWidth(),border));
						}

						@Override
						public void onError() {
						}
					});
        		}
        	}
    	}
    }
    
    @SuppressLint("NewApi")
	private void setListenerToRootView() {
        
    	// The listener fires on every layout pass, for example when the keyboard opens or closes,
    	// and each pass schedules another reload 400 ms later. It is never removed.
    	final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
    	
    	activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
    	{
            @Override
			public void onGlobalLayout() {
            	
            	Handler h = new Handler();
            	h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Ricarica le immagini dopo il layout.
						loadFriendImages();
					}
				}, 400);
            }
        });
    }
}
