/*
 * Reads the device's phone contacts through a CursorLoader, normalizes their numbers and checks
 * them against the local contact database to decide whether to upload numbers to the server or
 * only fetch the friend list. Uploads go out as JSON POSTs on the shared Volley queue in chunks of
 * at most SINGLE_REQUEST_SIZE numbers. Each reply is parsed into SimpleFriend entries and handed
 * to UpdateFriendsTask, which stores them and broadcasts the friend list locally. The
 * "addressbook_ok" preference records whether the last upload fully succeeded, and it steers the
 * next decision. Only startLoading triggers the contact check; sendAddressBook and getFriends
 * start their work directly.
 */
package it.quanoto.app.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import it.quanoto.app.beans.AddressBookRequest;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.SimpleFriend;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.RequestLoader;
import it.quanoto.app.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("InlinedApi")
public class ContactManager implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Action of the local broadcast that carries the friend list in the "current friends" extra;
     * ControlContactsTask and UpdateFriendsTask both send it.
     */
    public static final String FRIENDS_UPDATED_ACTION = "friends_updated";
    /**
     * Upper bound on numbers per upload request: 250 numbers go out as chunks of 100, 100 and 50.
     */
    public static final int SINGLE_REQUEST_SIZE=100;

    /**
     * Loader id; onLoadFinished only reads the cursor when the finished loader has this id.
     */
    private int DETAILS_QUERY_ID = 0;
    private Context context;
    /**
     * Lets only the first load delivered to this instance start a ControlContactsTask; later
     * reloads are read into a map that is then dropped.
     */
    private boolean doControl;

    public ContactManager(Context context) {
        this.context = context;
        doControl=true;
    }

    /**
     * initLoader reuses an existing loader with this id instead of building a new one, so repeated
     * calls do not stack queries.
     */
    public void startLoading(LoaderManager loaderManager) {
        loaderManager.initLoader(DETAILS_QUERY_ID, null, this);
    }

    /**
     * Uploads every number already stored in the local database, not the live contacts; above API
     * 10 the task goes to the thread pool so it does not wait behind other AsyncTasks on the
     * serial executor.
     */
    public void sendAddressBook(){
        SendAddressBookTask task = new SendAddressBookTask(context);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

     /**
      * Static, so the task keeps no reference to the enclosing ContactManager.
      */
     static class SendAddressBookTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        /**
         * Counters shared by every chunk callback of one sendContacts call; they decide when the
         * whole upload has been answered.
         */
        private int sentCount, errorCount;

        public SendAddressBookTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContactDBManager manager = ContactDBManager.getInstance(context);
            List<String> list = manager.getNumbers();

            sendContacts(list);

            return null;
        }

        private void sendContacts(List<String> keySet) {

            // Ceiling division: 250 numbers give 250/100 + 1 = 3 requests, 200 give 2, and an
            // empty list gives 0, so nothing is sent and the flag is left as it was.
            int maxReq;
            if (keySet.size() % SINGLE_REQUEST_SIZE == 0)
                maxReq = keySet.size() / SINGLE_REQUEST_SIZE;
            else
                maxReq = keySet.size() / SINGLE_REQUEST_SIZE + 1;

            int total;

            // Final copy so the anonymous listeners can compare against the request count.
            final int requestCount = maxReq;
            Iterator<String> iter = keySet.iterator();
            // Reset before queuing, so replies from this call count from zero.
            sentCount = 0;
            errorCount = 0;
            for (int i = 0; i < maxReq; i++) {
                // update last request size - 100 is default
                if (i == maxReq - 1 && keySet.size() % SINGLE_REQUEST_SIZE != 0)
                    total = keySet.size() % SINGLE_REQUEST_SIZE;
                else
                    total = SINGLE_REQUEST_SIZE;

                //compile list of number objects
                final SimpleFriend[] list = new SimpleFriend[total];
                String tel;
                // One iterator is shared by all chunks, so each chunk continues where the previous
                // one stopped; the hasNext guard stops filling if the numbers run out early.
                for (int n = 0; n < total && iter.hasNext(); n++) {
                    tel = iter.next();
                    list[n] = new SimpleFriend(tel);
                }

                // Each chunk is its own request on the shared queue, so replies can arrive in any
                // order.
                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.getADD_ADDRESSBOOK_URL(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Every reply, success or error, bumps sentCount, so the last
                                // reply to arrive is the one where sentCount reaches requestCount.
                                sentCount++;
                                // Logs the running reply count with the raw server response.
                                Utils.Log("###addAddressBook sent=" + sentCount + " response: " + response);
                                //check for 1st sync status
                                if (sentCount == requestCount && errorCount == 0) {
                                    SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                                    // Reached only by the final reply when no chunk failed, so a
                                    // single error leaves the flag absent and ControlContactsTask
                                    // will upload again.
                                    pref.edit().putBoolean("addressbook_ok", true).commit();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Utils.Log("###addAddressBook error: " + error.toString());
                                // An error still counts as an answer, but the non-zero errorCount
                                // keeps the success flag from being set.
                                errorCount++;
                                sentCount++;
                            }
                        }
                ) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        //reset being synced
                        SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                        // Volley calls getBody when it performs the request, so the flag is
                        // cleared at send time and stays absent unless every chunk later succeeds.
                        pref.edit().remove("addressbook_ok").commit();

                        Gson gson = new Gson();
                        AddressBookRequest postObject = new AddressBookRequest();
                        // The user id falls back to an empty string when none is stored.
                        postObject.setUserID(pref.getString("user_id", ""));
                        postObject.setAddressBook(list);
                        String jsonString = gson.toJson(postObject);
                        try {
                            return jsonString.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Fallback empty body if UTF-8 encoding is reported unsupported.
                        return "".getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                postRequest.setRetryPolicy(Utils.getDefaultPolicy());
                // Caching is disabled so each upload reaches the server.
                postRequest.setShouldCache(false);
                RequestLoader.getInstance(context.getApplicationContext()).getQueue().add(postRequest);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every column of every phone row with no filter or sort order; a contact with two
        // numbers gives two rows.
        return new CursorLoader(
                context,
                Phone.CONTENT_URI,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Keyed by normalized number, so a number listed twice keeps only the last name read.
        HashMap<String, String> contacts = new HashMap<String, String>();
        String name, phoneNumber;
        if (loader.getId() == DETAILS_QUERY_ID) {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    try{
                        name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
                        // Keeps only digits and '+': "+39 (06) 123-45" becomes "+390612345"; if a
                        // value is null the exception is caught and that row is skipped.
                        phoneNumber = c.getString(c.getColumnIndex(Phone.NUMBER)).replaceAll("[^0-9+]", "");
                        contacts.put(phoneNumber, name);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    c.moveToNext();
                }
            }
        }
        loader.stopLoading();
        // Resetting the loader after its rows are copied releases the cursor, so the query is not
        // kept alive.
        loader.reset();

        if (doControl) {
            // Cleared before starting the task, so later loads on this instance start no further
            // check.
            doControl=false;
            ControlContactsTask task = new ControlContactsTask(contacts, context, true);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Compares contacts with the local database and either uploads only the new numbers or asks
     * the server for the friend list; with doControl false it only asks for friends.
     */
    static class ControlContactsTask extends AsyncTask<Void, Void, Void> {

        private HashMap<String, String> contactMap;
        private Context context;
        /**
         * Friend list read from the local database during the check; it stays null when doControl
         * is false.
         */
        private List<Friend> listF;
        private boolean doControl;
        private int sentCount, errorCount;

        public ControlContactsTask(HashMap<String, String> map, Context context, boolean doControl) {
            contactMap = map;
            this.context = context;
            this.doControl = doControl;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (doControl){
                ContactDBManager manager = ContactDBManager.getInstance(context);
                // Counted before known numbers are removed below, so it reflects every number on
                // the device.
                int count = contactMap.size();
                int dbCount = manager.getTableCount();
                Utils.Log("##Contact count="+count+" DB count="+dbCount);
                SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                String myUserId = pref.getString("user_id", "");
                // Captures the stored friends now so onPostExecute can broadcast them without
                // waiting for the server.
                listF = manager.getFriends(myUserId);

                //remove numbers already registered
                List<String> nums = manager.getNumbers();
                String nStr;
                // Removing numbers already in the database leaves only new ones: 120 device
                // numbers of which 100 are stored leave 20.
                for (int i=0;i<nums.size();i++){
                    nStr=nums.get(i); 
                    contactMap.remove(nStr);
                }
                
                // Upload when the device holds more numbers than the database or the last upload
                // was not fully confirmed; if no new numbers remain, nothing is sent here and only
                // the local list is broadcast.
                if (count>dbCount||!pref.getBoolean("addressbook_ok", false)){
                    if (contactMap.size()>0){
                        sendContacts(contactMap.keySet());
                    }
                }else{
                    // Counts match and the flag is set: with nothing new, only the friend list is
                    // fetched; otherwise the new numbers are sent.
                    if (contactMap.size()==0){
                        Utils.Log("##Contacts unchanged");
                        getFriends();
                    }else{
                        Utils.Log("##Contacts changed: added "+contactMap.size()+" numbers");
                        sendContacts(contactMap.keySet());
                    }
                }
            }else{
                getFriends();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The local friend list is broadcast right after the check, before any server reply;
            // the server results come later through UpdateFriendsTask.
            if (listF!=null){
                Utils.Log("##Friend list size="+listF.size());
                Intent intent = new Intent(FRIENDS_UPDATED_ACTION);
                // Limiting the broadcast to this package, and sending it locally, keeps other apps
                // from getting the friend list or sending one.
                intent.setPackage(context.getPackageName());
                intent.putExtra("current friends", (Serializable) listF);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            super.onPostExecute(result);
        }

        /**
         * Same chunking and counting as SendAddressBookTask, over the map's keys; unlike that task
         * it leaves the flag alone at send time and hands each reply to UpdateFriendsTask.
         */
        private void sendContacts(Set<String> keySet) {
            Utils.Log("##send contacts");

            int maxReq;
            if (keySet.size() % SINGLE_REQUEST_SIZE == 0)
                maxReq = keySet.size() / SINGLE_REQUEST_SIZE;
            else
                maxReq = keySet.size() / SINGLE_REQUEST_SIZE + 1;

            int total;

            final int requestCount = maxReq;
            Iterator<String> iter = keySet.iterator();
            sentCount = 0;
            errorCount = 0;
            for (int i = 0; i < maxReq; i++) {
                // update last request size - 100 is default
                if (i == maxReq - 1 && keySet.size() % SINGLE_REQUEST_SIZE != 0)
                    total = keySet.size() % SINGLE_REQUEST_SIZE;
                else
                    total = SINGLE_REQUEST_SIZE;

                //compile list of number objects
                final SimpleFriend[] list = new SimpleFriend[total];
                String tel;
                for (int n = 0; n < total && iter.hasNext(); n++) {
                    tel = iter.next();
                    list[n] = new SimpleFriend(tel);
                }

                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.getADD_ADDRESSBOOK_URL(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                sentCount++;
                                Utils.Log("###addAddressBook sent=" + sentCount + " response: " + response);
                                // Becomes true only for the final reply of an error-free upload,
                                // and is passed on as isLast.
                                boolean sync = false;
                                //check for 1st sync status
                                if (sentCount == requestCount && errorCount == 0) {
                                    SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                                    pref.edit().putBoolean("addressbook_ok", true).apply();
                                    sync = true;
                                }

                                try {
                                    Gson gson = new Gson();
                                    // The reply is read as a JSON array of SimpleFriend; a parse
                                    // failure lands in the catch, so that chunk updates nothing.
                                    SimpleFriend[] array = gson.fromJson(response, SimpleFriend[].class);
                                    // Every chunk's task gets the same map of new numbers, but
                                    // only the task marked last saves it.
                                    UpdateFriendsTask task = new UpdateFriendsTask(context, Arrays.asList(array), sync, contactMap);
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        task.execute();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Utils.Log("###addAddressBook error: " + error.toString());
                                errorCount++;
                                sentCount++;
                            }
                        }
                ) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                        Gson gson = new Gson();
                        AddressBookRequest postObject = new AddressBookRequest();
                        postObject.setUserID(pref.getString("user_id", ""));
                        postObject.setAddressBook(list);
                        String jsonString = gson.toJson(postObject);
                        try {
                            return jsonString.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return "".getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                postRequest.setRetryPolicy(Utils.getDefaultPolicy());
                postRequest.setShouldCache(false);
                RequestLoader.getInstance(context.getApplicationContext()).getQueue().add(postRequest);
            }
        }
        
        /**
         * Posts only the user id, without numbers, and treats the single reply as the last one.
         */
        private void getFriends(){
            Utils.Log("##get friends");
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.getGET_ADDRESSBOOK_FRIENDS_URL(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Utils.Log("###getFriends response: " + response);
                            try {
                                Gson gson = new Gson();
                                SimpleFriend[] array = gson.fromJson(response, SimpleFriend[].class);
                                // An empty map means no numbers are stored, but with isLast true
                                // the refreshed list is still broadcast.
                                UpdateFriendsTask task = new UpdateFriendsTask(context, Arrays.asList(array), true, new HashMap<String, String>());
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    task.execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utils.Log("###getAddressBookFriend error: " + error.toString());
                        }
                    }
            ) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                    Gson gson = new Gson();
                    AddressBookRequest postObject = new AddressBookRequest();
                    postObject.setUserID(pref.getString("user_id", ""));
                    String jsonString = gson.toJson(postObject);
                    try {
                        return jsonString.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return "".getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            postRequest.setRetryPolicy(Utils.getDefaultPolicy());
            postRequest.setShouldCache(false);
            RequestLoader.getInstance(context.getApplicationContext()).getQueue().add(postRequest);
        }
        
    }
    
    /**
     * Skips the contact check and only asks the server for the friend list.
     */
    public void getFriends(){
        ControlContactsTask task = new ControlContactsTask(new HashMap<String, String>(), context, false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Make friends objects update db
     */
    public static class UpdateFriendsTask extends AsyncTask<Void, Void, List<Friend>> {

        private List<SimpleFriend> friends;
        private Context context;
        private String myId;
        /**
         * True only for the final reply of a pass; it gates saving numbers and broadcasting.
         */
        private boolean isLast;
        /**
         * Normalized number to display name for numbers not yet in the database.
         */
        private HashMap<String, String> contactsToSave;

        public UpdateFriendsTask(Context context, List<SimpleFriend> friendList, boolean isLast, HashMap<String, String> contacts) {
            this.friends = friendList;
            this.isLast = isLast;
            this.context = context;
            this.contactsToSave = contacts;
            SharedPreferences pref = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
            // The user id is read once here, on the calling thread, and used later in
            // doInBackground.
            myId = pref.getString("user_id", "");
        }

        @Override
        protected List<Friend> doInBackground(Void... arg0) {
            ContactDBManager manager = ContactDBManager.getInstance(context);

            // Numbers are written only by the last task, and skipped when the map has a "0" key.
            if (isLast&&!contactsToSave.containsKey("0"))
                manager.insertNumbers(contactsToSave);

            // Friends are inserted when the list is not null.
            if (friends!=null)
                manager.insertFriend(friends);

            // Returns the whole stored friend list for this user, not only the friends in this
            // reply.
            return manager.getFriends(myId);
        }

        @Override
        protected void onPostExecute(List<Friend> result) {
            // Only the last task broadcasts, so receivers get one update per pass rather than one
            // per chunk.
            if (isLast) {
                Intent intent = new Intent(FRIENDS_UPDATED_ACTION);
                intent.setPackage(context.getPackageName());
                intent.putExtra("current friends", (Serializable) result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            super.onPostExecute(result);
        }
    }
}
