/*
 * Shows one friend group with its picture, its members, a visibility checkbox and a notification
 * checkbox, and lets the user leave the group, add friends to it or replace its picture. Each
 * server change is a JSON or multipart POST on one Volley queue. A ProgressDialog kept in the
 * dialog field stays up until a static listener, which holds the activity weakly, reports back
 * through exitRequestFinished, requestCompleted, visibilityRequestFinished or the upload
 * callbacks. Adding friends sends one request per friend and joins the replies with the shared
 * counters totalCount, count and errorCount. Changes go back to the caller through setResult, with
 * one of the public result codes and the updated group as the "new_group" extra; the friendAdded
 * and visibilityChanged flags decide which code applies.
 */
package it.quanoto.app.friends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import it.quanoto.app.beans.AddFriendToGroupRequest;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.beans.GroupVisibilityRequest;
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

public class FriendGroupActivity extends AppCompatActivity {

    /**
     * The group being shown. It is changed in place as friends are added or visibility changes,
     * and handed back to the caller as the "new_group" extra.
     */
    private FriendGroup mCurrentGroup;
    /**
     * All of the user's friends, sorted in onCreate; manageAddFriend offers those not already in
     * mCurrentGroup.
     */
    private List<Friend> friendList;
    private RequestQueue queue;

    /**
     * Number of add-friend requests in the current batch; AddFriendListener compares count against
     * it to detect the last reply.
     */
    private int totalCount;
    /**
     * Replies in the current batch that failed, by network error or unexpected body;
     * requestCompleted uses it to pick the outcome message.
     */
    private int errorCount;
    /**
     * Replies received so far in the current batch, successful or not.
     */
    private int count;
    /**
     * The single progress dialog; each operation dismisses any one still showing before opening
     * its own.
     */
    private ProgressDialog dialog;

    //operazioni result
    public static final int GROUP_EXIT = 3876;
    public static final int GROUP_DELETE = 3877;
    public static final int FRIEND_ADDED = 3878;
    public static final int VISIBILITY_CHANGED = 3879;
    /**
     * VISIBILITY_FRIEND is used when a visibility change and an added friend both happened in this
     * screen, and also after an image upload.
     */
    public static final int VISIBILITY_FRIEND = 3880;
    public static final int IMAGE_CHANGED = 3881;

    private ImageView groupImage;
    /**
     * The rotated, resized picture chosen by the user; sendImage writes it to a JPEG file and
     * uploads it.
     */
    private Bitmap groupBitmap;

    //true se ho aggiunto un amico, così il risultato segnala anche l'aggiunta
    private boolean friendAdded;

    /**
     * Reads the group and the friend list from the intent extras "current group" and "current
     * friends". Both must be present, since the list is sorted at once and the group is read
     * throughout. The toolbar, placeholder image, member list, both checkboxes and the Volley
     * queue are all set up before any request can be sent.
     */
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.friend_group);

        mCurrentGroup = (FriendGroup)getIntent().getSerializableExtra("current group");
        friendList = (List<Friend>)getIntent().getSerializableExtra("current friends");
        // Sorting uses Friend's natural ordering and fixes the order of the candidates offered
        // when adding friends.
        Collections.sort(friendList);

        friendAdded = false;
        // Both flags start false, so a new screen reports no change until one succeeds.
        visibilityChanged = false;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        myToolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        final DemoApplication app = (DemoApplication) getApplication();

        groupImage = (ImageView) findViewById(R.id.groupImage);
        // Sizes are in dp converted to pixels. At density 2.0 the radius is 160 px and the border
        // 4 px, so the bitmap is drawn at 156 with a 4 px border.
        final int radius = (int) (80 * getResources().getDisplayMetrics().density);
        final int diff = (int) (2 * getResources().getDisplayMetrics().density);
        // The placeholder is shown at once, so the view is not empty while the remote image loads
        // or when the group has none.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.group_placeholder);
        groupImage.setImageBitmap(Utils.getRectBorderedBitmap(bd.getBitmap(), radius - diff, diff));

        // Only a non-blank URL is fetched; on error the placeholder simply stays.
        if (mCurrentGroup.getImageUrl() != null && mCurrentGroup.getImageUrl().trim().length() > 0) {
            ImageManager.getInstance(getApplicationContext()).getBitmap(mCurrentGroup.getImageUrl(), true, new ImageManager.ImageListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    groupImage.setImageBitmap(Utils.getRectBorderedBitmap(bitmap, radius - diff, diff));
                }

                @Override
                public void onError() {
                }
            });
        }

        setTitle(mCurrentGroup.getName());

        final ListView friends = (ListView)findViewById(R.id.friendList);
        friends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Images load only when scrolling stops, for the rows visible at that moment,
                // rather than on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE)
                    loadFriendImages(friends, mCurrentGroup.getFriendList());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        FriendAdapter adapter = new FriendAdapter(app, getApplicationContext(), mCurrentGroup.getFriendList(), false, false);
        friends.setAdapter(adapter);

        // The 400 ms delay lets the ListView create its rows first. loadFriendImages only walks
        // existing child views, so called at once it would find none.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFriendImages(friends, mCurrentGroup.getFriendList());
            }
        }, 400);

        CheckBox cb = (CheckBox) findViewById(R.id.positionCheckBox);
        cb.setChecked(mCurrentGroup.isVisible());
        // The listener is attached after setChecked, so setting the initial state does not send a
        // visibility request.
        cb.setOnCheckedChangeListener(checkedListener);

        CheckBox notifCheck = (CheckBox) findViewById(R.id.notifCheckBox);
        SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        // The notification setting is stored only on the device, keyed by group id, and defaults
        // to on when it has never been set.
        boolean notifActive = prefs.getBoolean("notification_group_active" + mCurrentGroup.getId(), true);
        notifCheck.setChecked(notifActive);
        notifCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
                prefs.edit().putBoolean("notification_group_active" + mCurrentGroup.getId(), isChecked).apply();
            }
        });

        // One queue for this activity; it is stopped in onDestroy.
        queue = Volley.newRequestQueue(getApplicationContext());

        Button btn = (Button) findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FriendGroupActivity.this);
                // Item 0 of the group_image array starts the camera; any other item opens the
                // gallery picker.
                builder.setItems(R.array.group_image,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                if (which == 0)
                                    takePicture();
                                else
                                    pickPhoto();
                            }
                        });
                builder.show();
            }
        });
    }


    @Override
    protected void onStart()
    {
        // Reports the start to LifecycleManager before the framework call; onStop mirrors this.
        LifecycleManager.onActivityStarted(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts dispatch of pending requests, so no listener runs for this
        // activity after it is destroyed.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Home closes the screen without changing the result. The other two items open a
        // confirmation or selection dialog. Every case still falls through to super.
        switch(menuItem.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            case R.id.addFriend:
                manageAddFriend();
                break;

            case R.id.exit:
                manageExit();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void manageExit()
    {
        // Leaving the group needs confirmation; cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.group_exit);
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitFromGroup();
            }
        });

        builder.show();
    }


    /**
     * Sends a JSON body with the group id and the user id read from shared preferences.
     * ExitListener serves as both the success and the error callback.
     */
    private void exitFromGroup()
    {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = ProgressDialog.show(this, "", getString(R.string.group_operation_loading));

        ExitListener listener = new ExitListener(this);

        StringRequest request = new StringRequest(Request.Method.POST, Constants.getREMOVE_FROM_GROUP_URL(), listener, listener)
        {
            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError
            {
                Gson gson = new Gson();
                byte[] bytes = null;

                SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
                String userID = prefs.getString("user_id", "");

                try
                {
                    AddFriendToGroupRequest objectRequest = new AddFriendToGroupRequest();
                    objectRequest.setGroupID(mCurrentGroup.getId());
                    objectRequest.setUserID(userID);

                    bytes = gson.toJson(objectRequest).getBytes("UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    // If UTF-8 encoding is unavailable, the request goes out with an empty body.
                    bytes = "".getBytes();
                }

                return bytes;
            }
        };

        request.setRetryPolicy(Utils.getDefaultPolicy());
        // Caching is turned off, so every reply comes from the server.
        request.setShouldCache(false);

        queue.add(request);
    }



    /**
     * Static and holding only a weak reference, so a pending request does not keep a finished
     * activity alive. If the activity has been collected, the reply is dropped and nothing is
     * shown.
     */
    public static class ExitListener implements Response.ErrorListener, Response.Listener<String>
    {
        private WeakReference<FriendGroupActivity> weak;

        public ExitListener(FriendGroupActivity act) {
            weak = new WeakReference<>(act);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.Log("###RemoveFromGroup error: " + error.getMessage());

            FriendGroupActivity f = weak.get();
            if (f != null) f.exitRequestFinished(false);
        }

        @Override
        public void onResponse(String response) {
            Utils.Log("###RemoveFromGroup response: " + response);

            FriendGroupActivity f = weak.get();
            if (f == null) return;

            String groupID = f.mCurrentGroup.getId();

            // Reply check: quotes are stripped, then an empty body or one equal to the group id
            // (ignoring case) means success. For group g42 the body "\"g42\"" becomes g42 and
            // succeeds, while "error" fails.
            response = response.replaceAll("\"", "");
            if (response == null || (!response.equalsIgnoreCase(groupID) && response.length() != 0))
            {
                f.exitRequestFinished(false);
                return;
            }

            f.exitRequestFinished(true);
        }
    }

    /**
     * On success the caller gets GROUP_EXIT with the group id in "id" and the screen closes. On
     * failure an alert is shown and the user stays on the screen.
     */
    public void exitRequestFinished(boolean success)
    {
        if (dialog != null) dialog.dismiss();

        if (success)
        {
            Intent intent = new Intent();
            intent.putExtra("id", mCurrentGroup.getId());
            setResult(GROUP_EXIT, intent);

            Toast.makeText(getApplicationContext(), R.string.operation_ok, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title);
            builder.setMessage(R.string.operation_ko);
            builder.setNegativeButton(R.string.alert_close, null);
            builder.show();
        }
    }

    /**
     * Candidates are friends whose userID matches no member of the group, found with a nested
     * loop. If none remain, a toast is shown and no dialog opens.
     */
    private void manageAddFriend()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        List<Friend> list = new ArrayList<>();
        for (int j = 0; j < friendList.size(); j++)
        {
            Friend ff = friendList.get(j);

            boolean trovato = false;
            for (int i = 0; i < mCurrentGroup.getFriendList().size(); i++)
            {
                Friend f = mCurrentGroup.getFriendList().get(i);
                if (ff.getUserID().equals(f.getUserID()))
                {
                    trovato = true;
                    break;
                }
            }

            if (!trovato) list.add(ff);
        }

        if (list.size() == 0)
        {
            Toast.makeText(getApplicationContext(), R.string.group_add_friend_empty, Toast.LENGTH_LONG).show();
            return;
        }

        final DemoApplication app = (DemoApplication) getApplication();
        // The adapter tracks the checked rows itself, which is why the dialog's item listener is
        // null.
        FriendAdapter adapter = new FriendAdapter(app, getApplicationContext(), list, true, true);

        builder.setAdapter(adapter, null);
        final FriendAdapter finalAdapter = adapter;
        final List<Friend> finalList = list;
        builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // getPositions holds indexes into finalList, the filtered list shown in the
                // dialog, not into friendList. Pressing OK with nothing checked only shows a
                // toast.
                if (finalAdapter.getPositions().size() == 0)
                {
                    Toast.makeText(getApplicationContext(), R.string.new_group_no_friend, Toast.LENGTH_LONG).show();
                }
                else
                {
                    List<Friend> selected = new ArrayList<>();
                    for (int i = 0; i < finalAdapter.getPositions().size(); i++)
                    {
                        int index = finalAdapter.getPositions().valueAt(i);
                        selected.add(finalList.get(index));
                    }

                    sendRequest(selected);
                }
            }

        });
        builder.setNegativeButton(getString(R.string.alert_cancel), null);
        builder.show();
    }

    /**
     * Resets the batch counters and queues one POST per selected friend, all sharing one progress
     * dialog. Replies may arrive in any order, and AddFriendListener closes the batch when count
     * reaches totalCount; with 3 friends selected, totalCount is 3 and three requests go out.
     * manageAddFriend only calls this with at least one friend.
     */
    public void sendRequest(List<Friend> selected)
    {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = ProgressDialog.show(this, "", getString(R.string.group_operation_loading));

        totalCount = selected.size();
        errorCount = 0;
        count = 0;

        for (int i = 0; i < selected.size(); i++)
        {
            final Friend f = selected.get(i);
            AddFriendListener listener = new AddFriendListener(this, f);

            StringRequest request = new StringRequest(Request.Method.POST, Constants.getADD_FRIEND_TO_FRIENDGROUP_URL(), listener, listener)
            {
                @Override
                public String getBodyContentType()
                {
                    return "application/json";
                }

                @Override
                public byte[] getBody() throws AuthFailureError
                {
                    Gson gson = new Gson();
                    byte[] bytes = null;

                    try
                    {
                        AddFriendToGroupRequest objectRequest = new AddFriendToGroupRequest();
                        objectRequest.setGroupID(mCurrentGroup.getId());
                        objectRequest.setUserID(f.getUserID());

                        bytes = gson.toJson(objectRequest).getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        bytes = "".getBytes();
                    }

                    return bytes;
                }
            };

            request.setRetryPolicy(Utils.getDefaultPolicy());
            request.setShouldCache(false);

            queue.add(request);
        }
    }

    /**
     * Runs once per batch, after the last reply. With no errors it shows a toast. Otherwise it
     * shows add_friend_error2 when every request failed and add_friend_error1 when only some did:
     * 1 failure out of 3 gives error1, 3 out of 3 gives error2.
     */
    public void requestCompleted()
    {
        if (dialog != null) dialog.dismiss();

        if (errorCount == 0)
        {
            Toast.makeText(getApplicationContext(), R.string.operation_ok, Toast.LENGTH_LONG).show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title);
            builder.setNegativeButton(R.string.alert_close, null);

            builder.setMessage((errorCount == totalCount) ? R.string.add_friend_error2 : R.string.add_friend_error1);

            builder.show();
        }
    }

    /**
     * Grows the group's friend array by one slot, copying the old entries, then rebuilds the list
     * adapter because the members changed. Runs once per successful reply.
     */
    public synchronized void friendAdded(Friend currentFriend)
    {
        Friend[] friends = mCurrentGroup.getFriends();
        Friend[] newFriends = new Friend[friends.length + 1];
        for (int i = 0; i < friends.length; i++)
        {
            newFriends[i] = friends[i];
        }
        newFriends[friends.length] = currentFriend;

        mCurrentGroup.setFriends(newFriends);

        final ListView lv = (ListView)findViewById(R.id.friendList);
        FriendAdapter adapter = new FriendAdapter((DemoApplication) getApplication(), getApplicationContext(),
                mCurrentGroup.getFriendList(), false, false);
        lv.setAdapter(adapter);

        // The 500 ms delay gives the rebuilt ListView time to create its row views before images
        // are requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFriendImages(lv, mCurrentGroup.getFriendList());
            }
        }, 500);

        // The result is reset after each added friend, so it carries the latest group. The code is
        // VISIBILITY_FRIEND if a visibility change already succeeded on this screen.
        friendAdded = true;
        Intent intent = new Intent();
        intent.putExtra("new_group", mCurrentGroup);
        if (visibilityChanged) setResult(VISIBILITY_FRIEND, intent);
        else setResult(FRIEND_ADDED, intent);
    }

    /**
     * One listener per friend, remembering which friend its request adds.
     */
    public static class AddFriendListener implements Response.Listener<String>, Response.ErrorListener
    {
        WeakReference<FriendGroupActivity> weak;
        private Friend currentFriend;

        public AddFriendListener(FriendGroupActivity f, Friend current) {
            weak = new WeakReference<>(f);
            currentFriend = current;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.Log("###AddFriendGroup error: " + error.getMessage());

            FriendGroupActivity f = weak.get();
            if (f != null)
            {
                // A failed request still advances count, so the batch completes even when some
                // requests fail.
                f.errorCount++;
                if (++f.count == f.totalCount) f.requestCompleted();
            }
        }

        @Override
        public void onResponse(String response) {
            Utils.Log("###AddFriendGroup update response: " + response);

            FriendGroupActivity f = weak.get();
            if (f == null) return;

            // count rises before the body is checked, so every reply, good or bad, moves the batch
            // forward.
            ++f.count;
            String groupID = f.mCurrentGroup.getId();

            response = response.replaceAll("\"", "");
            if (response == null || (!response.equalsIgnoreCase(groupID) && response.length() != 0)) f.errorCount++;
            else f.friendAdded(currentFriend);

            if (f.count == f.totalCount) f.requestCompleted();
        }
    }

    //-----------
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        // Kept in a field so visibilityRequestFinished can detach and reattach this same listener.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeVisibility(isChecked);
        }
    };

    /**
     * Set once a visibility change succeeds; together with friendAdded it picks the combined
     * result code.
     */
    private boolean visibilityChanged;

    /**
     * Posts the group id, the stored user id and the requested value. The checkbox already shows
     * the new value while the request runs.
     */
    private void changeVisibility(final boolean isVisible)
    {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = ProgressDialog.show(this, "", getString(R.string.group_operation_loading));

        VisibilityListener listener = new VisibilityListener(this, isVisible);

        StringRequest request = new StringRequest(Request.Method.POST, Constants.getGROUP_SET_VISIBILITY_URL(), listener, listener)
        {
            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError
            {
                Gson gson = new Gson();
                byte[] bytes = null;

                SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
                String userID = prefs.getString("user_id", "");

                try
                {
                    GroupVisibilityRequest objectRequest = new GroupVisibilityRequest();
                    objectRequest.setGroupID(mCurrentGroup.getId());
                    objectRequest.setUserID(userID);
                    objectRequest.setVisibility(isVisible);

                    bytes = gson.toJson(objectRequest).getBytes("UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    bytes = "".getBytes();
                }

                return bytes;
            }
        };

        request.setRetryPolicy(Utils.getDefaultPolicy());
        request.setShouldCache(false);

        queue.add(request);
    }

    //--------------------------
    public static class VisibilityListener implements Response.ErrorListener, Response.Listener<String>
    {
        private WeakReference<FriendGroupActivity> weak;
        /**
         * The requested value, passed back so success can store it and failure can set the
         * checkbox to its opposite.
         */
        private boolean newValue;

        public VisibilityListener(FriendGroupActivity act, boolean value) {
            weak = new WeakReference<>(act);
            newValue = value;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.Log("###SetVisibility error: " + error.getMessage());

            FriendGroupActivity f = weak.get();
            if (f != null) f.visibilityRequestFinished(false, newValue);
        }

        @Override
        public void onResponse(String response) {
            Utils.Log("###SetVisibility response: " + response);

            FriendGroupActivity f = weak.get();
            if (f == null) return;

            String groupID = f.mCurrentGroup.getId();

            response = response.replaceAll("\"", "");
            if (response == null || (!response.equalsIgnoreCase(groupID) && response.length() != 0))
            {
                f.visibilityRequestFinished(false, newValue);
                return;
            }

            f.visibilityRequestFinished(true, newValue);
        }
    }

    /**
     * On success the group's visible flag is updated and the result set to VISIBILITY_CHANGED, or
     * to VISIBILITY_FRIEND if a friend was already added.
     */
    public void visibilityRequestFinished(boolean success, boolean newValue)
    {
        if (dialog != null) dialog.dismiss();

        if (success)
        {
            visibilityChanged = true;
            mCurrentGroup.setVisible(newValue);
            Intent intent = new Intent();
            intent.putExtra("new_group", mCurrentGroup);
            if (friendAdded) setResult(VISIBILITY_FRIEND, intent);
            else setResult(VISIBILITY_CHANGED, intent);

            Toast.makeText(getApplicationContext(), R.string.operation_ok, Toast.LENGTH_LONG).show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title);
            builder.setMessage(R.string.operation_ko);
            builder.setNegativeButton(R.string.alert_close, null);
            builder.show();

            CheckBox cb = (CheckBox) findViewById(R.id.positionCheckBox);
            // The listener is removed while reverting; otherwise setChecked would fire
            // changeVisibility and send a second request for the old value.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(newValue ? false : true);
            cb.setOnCheckedChangeListener(checkedListener);
        }
    }

    /**
     * Requests a picture for each row currently on screen, using the Friend stored as the
     * ImageView's tag. Rows not yet created are skipped and get their image on the next idle
     * scroll.
     */
    private void loadFriendImages(final ListView listView, List<Friend> listFriends)
    {
        final ImageManager manager = ImageManager.getInstance(getApplicationContext());

        for (int j = 0; j < listView.getChildCount(); j++)
        {
            final ImageView image = (ImageView) listView.getChildAt(j).findViewById(R.id.userPhoto);
            if (image != null)
            {
                Friend f = (Friend) image.getTag();
                manager.getBitmap(f.getImageUrl(), true, new ImageManager.ImageListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // A row reused for another friend meanwhile keeps that friend's picture.
                        if (image.getTag() != f)
                            return;
                        // The bitmap is drawn rounded at the view's current width with a 2 dp
                        // border.
                        int diff = (int) (2 * getResources().getDisplayMetrics().density);
                        image.setImageBitmap(Utils.getRoundedBitmap(bitmap, image.getWidth(), diff));
                    }

                    @Override
                    public void onError() {}
                });
            }
        }
    }

    //----------------------
    private void takePicture() {
        // Inserts an empty MediaStore image row titled with the current time and passes its URI as
        // EXTRA_OUTPUT, so the camera writes the photo into the media store; request code 0 marks
        // the camera branch.
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Foto_" + System.currentTimeMillis());
        Uri tempPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);

        startActivityForResult(takePicture, 0);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type may be picked; request code 1 marks the gallery branch.
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick leaves the picture unchanged. Both branches read
     * the file, apply the EXIF rotation, scale it to a 78 dp square, show it and upload it. Any
     * exception is printed and the upload does not happen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == RESULT_OK)
        {
            try
            {
                if(requestCode == 0)
                {
                    String[] columns = new String[] {MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.SIZE};

                    // Rows are sorted by DATE_ADDED ascending, so moveToLast picks the most
                    // recently added image, and column 1 is DATA, the file path. The result intent
                    // is not read in this branch.
                    Cursor fotoCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            columns,
                            null,
                            null,
                            MediaStore.Images.ImageColumns.DATE_ADDED);

                    fotoCursor.moveToLast();
                    String fileSrc = fotoCursor.getString(1);

                    File file = new File(fileSrc);
                    long fileDim = file.length();

                    int rotate = 0;
                    final int CROP_IMAGE_SIZE = 78;

                    try
                    {
                        ExifInterface exif = new ExifInterface(fileSrc);

                        // Only the three rotation orientations change rotate; a normal
                        // orientation, any other tag value or unreadable EXIF leaves it at 0.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    Matrix mtx = new Matrix();
                    mtx.postRotate(rotate);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    // Files over 1048576 bytes decode at half width and height: a 4000x3000 photo
                    // becomes 2000x1500, a quarter of the pixels.
                    if(fileDim > 1048576) options.inSampleSize = 2;

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    float density = getResources().getDisplayMetrics().density;

                    int diff = (int) (2 * density);
                    // At density 3.0 the target is 234x234 px, rotated by mtx.
                    groupBitmap = Utils.resizeBitmap(bitmap,
                            (int) (CROP_IMAGE_SIZE * density),
                            (int) (CROP_IMAGE_SIZE * density), mtx);
                    groupImage.setImageBitmap(Utils.getRectBorderedBitmap(groupBitmap, (int) (CROP_IMAGE_SIZE * density), diff));

                    sendImage();
                }
                else
                {
                    // How the real file path is found depends on the platform: one helper below
                    // API 11, one for document URIs on API 19 and above, and the 11 to 18 helper
                    // for everything else.
                    Uri selectedImage = data.getData();
                    String realPath;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(getApplicationContext(), selectedImage);
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(getApplicationContext(), selectedImage))
                        realPath = RealPathUtil.getRealPathFromURI_API19(getApplicationContext(), selectedImage);
                    else realPath = RealPathUtil.getRealPathFromURI_API11to18(getApplicationContext(), selectedImage);
                    Uri picUri = Uri.fromFile(new File(realPath));
                    InputStream in = getContentResolver().openInputStream(picUri);
                    // Unlike the camera branch, the gallery image is decoded at full size, with no
                    // sampling.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    //getting image orientation
                    int rotate = 0;
                    final int CROP_IMAGE_SIZE = 78;
                    try
                    {
                        ExifInterface exif = new ExifInterface(realPath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    Matrix mtx = new Matrix();
                    mtx.postRotate(rotate);

                    float density = getResources().getDisplayMetrics().density;
                    int diff = (int) (2 * density);

                    groupBitmap = Utils.resizeBitmap(bitmap,
                            (int) (CROP_IMAGE_SIZE * density), (int) (CROP_IMAGE_SIZE * density), mtx);
                    groupImage.setImageBitmap(Utils.getRectBorderedBitmap(groupBitmap, (int) (CROP_IMAGE_SIZE * density), diff));

                    sendImage();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the DATA column, the file path, of the first row for a content URI. The cursor is
     * closed in finally even if the column lookup throws.
     */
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
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Writes groupBitmap as a full-quality JPEG named after the group id at the external storage
     * root, then uploads it as the multipart field "groupImage", with the group id as a form
     * field.
     */
    private void sendImage()
    {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = ProgressDialog.show(this, "", getString(R.string.group_operation_loading));

        //conversion from bitmap to file
        String filename = Environment.getExternalStorageDirectory() + "/" + mCurrentGroup.getId() + ".jpg";
        File f = new File(filename);

        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(f);
            groupBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Without the file there is nothing to upload.
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), R.string.group_image_error, Toast.LENGTH_LONG).show();
            return;
        }
        finally
        {
            // Closing errors are ignored; catching Throwable also covers out being null when the
            // file could not be opened.
            try
            {
                out.close();
            }
            catch(Throwable ignore)
            {}
        }

        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("groupID", mCurrentGroup.getId());

        DemoMultipartRequest multipart = new DemoMultipartRequest(Constants.getUPLOAD_GROUP_IMAGE_URL(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog != null) dialog.dismiss();

                        Utils.Log("Send image error: " + error.getMessage());
                        Toast.makeText(getApplicationContext(), R.string.group_image_error, Toast.LENGTH_LONG).show();
                        if (error.networkResponse != null)
                            Utils.Log("Send image error: " + error.networkResponse.statusCode);
                    }
                },
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log("Send image: " + response);
                        if (dialog != null) dialog.dismiss();

                        //inviare nuovo gruppo con groupImage
                        Intent intent = new Intent();
                        intent.putExtra("new_group", mCurrentGroup);
                        // On success the caller gets VISIBILITY_FRIEND with the current group,
                        // replacing any earlier result code.
                        setResult(VISIBILITY_FRIEND, intent);

                        String url = mCurrentGroup.getImageUrl();
                        // The cached bitmap for the group's URL is dropped, so the next load
                        // fetches the new image from the server.
                        ImageManager.getInstance(getApplicationContext()).clearCache(url);
                    }
                },
                f, "groupImage", stringMap, null, getApplicationContext());

        queue.add(multipart);
    }
}
