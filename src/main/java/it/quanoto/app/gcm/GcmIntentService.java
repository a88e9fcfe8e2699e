package it.quanoto.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import it.quanoto.app.R;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.beans.Message;
import it.quanoto.app.beans.NotificationInfo;
import it.quanoto.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final String TAG = GcmIntentService.class.getCanonicalName();

	public static final int NOTIFICATION_ID = 1983;
    /**
     * Group names in "notification_groups" are joined with this. StringTokenizer treats each
     * character as a separator, so a name containing ';' is split into pieces and never matches
     * when checked for duplicates.
     */
    public static final String DELIMITER = ";;;;";
    /**
     * Payload types are matched case-insensitively in sendNotification. The exception is the flock
     * checks on message.getType(), which are exact.
     */
    public static final String TYPE_NEW_GROUP = "AddInGroup";
    public static final String TYPE_EVENT_GLOBAL_MESSAGE = "EventGlobalMessage";
    public static final String TYPE_SHOUT_FOLLOW = "shoutcommentfollow";
    public static final String TYPE_SHOUT_VOTE = "shoutpool";
    public static final String TYPE_SHOUT_COMMENT = "shoutcomment";
    public static final String TYPE_NEW_SHOUT = "newshout";
    public static final String TYPE_TOP_SHOUT = "topshout";
    public static final String TYPE_NEW_EVENT = "eventproximity";
    public static final String FLOCK_MESSAGE_RECEIVED = "FlockChat";
    /**
     * This is the broadcast action used for in-app delivery, not a payload type.
     */
    public static final String CHAT_MESSAGE_RECEIVED = "chat_message_received";

    public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Only regular GCM messages are handled; any other message type is ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Message mex = new Message();

				Utils.Log("###GCM received: type="+extras.getString("type"));
				mex.setSendDateTime(extras.getString("senddatetime"));
				mex.setText(extras.getString("message"));
				String senderID = extras.getString("userID");
				mex.setUserID(senderID);
				mex.setType(extras.getString("type"));

                SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
				String userID = prefs.getString("user_id", null);
				boolean userLogged = prefs.getBoolean("account_completed",false);
				// A notification is raised only when a user id is stored, the account is
				// completed, and the sender is someone else. This user's own messages coming back
				// are dropped. A missing sender id still passes.
				if(userID != null && !userID.equals(senderID) && userLogged) {
					sendNotification(mex, extras.getString("groupid"), extras.getString("groupname"), extras.getString("type"));
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Dispatches the received message as a broadcast or a notification, depending on its type.
	private void sendNotification(Message message, String groupId, String name, String type) {
        // The branches are tried in order, and only the first match runs. That is why the in-group
        // checks take priority over the type-specific notifications.
        Utils.Log("###GCM groupID="+groupId+" type="+type);
        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);

        // Flock chat messages are checked against the open flock; every other type is checked
        // against the open group.
        String currentGroup = null;
        if(FLOCK_MESSAGE_RECEIVED.equals(message.getType())) {
            currentGroup = prefs.getString("current_flock", null);
        } else {
            currentGroup = prefs.getString("current_group", null);
        }
        boolean appActive = prefs.getBoolean("app_active",false);

        // When the user is viewing this same flock with the app in front, the message goes to the
        // open screen as a FlockMessage broadcast instead of a notification. The type is compared
        // case-sensitively here, unlike the equalsIgnoreCase checks below.
        if(appActive && currentGroup != null && currentGroup.equals(groupId) && FLOCK_MESSAGE_RECEIVED.equals(message.getType())) {
            Intent intent = new Intent(CHAT_MESSAGE_RECEIVED);
            FlockMessage fm = new FlockMessage();
            fm.setSendDateTime(message.getSendDateTime());
            fm.setSending(false);
            fm.setText(message.getText());
            fm.setType(FLOCK_MESSAGE_RECEIVED);
            fm.setUserID(message.getUserID());
            fm.setUsername(name);

            intent.putExtra("message", fm);
            intent.putExtra("groupID", groupId == null ? "" : groupId);
            // Limits delivery of the broadcast to this app's own components.
            intent.setPackage(getPackageName());

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if(appActive && currentGroup != null && currentGroup.equals(groupId)) {
            //se sono nel gruppo  e sono in ascolto
            Intent intent = new Intent(CHAT_MESSAGE_RECEIVED);
            intent.putExtra("message", message);
            intent.putExtra("groupID", groupId == null ? "" : groupId);
            // Local, so only the app's open chat gets it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if(type != null && (type.equalsIgnoreCase(TYPE_SHOUT_COMMENT) || type.equalsIgnoreCase(TYPE_SHOUT_VOTE) || type.equalsIgnoreCase(TYPE_SHOUT_FOLLOW))) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

            if(type.equalsIgnoreCase(TYPE_SHOUT_COMMENT)) {
                mBuilder.setTicker(getString(R.string.notification_shout_comment));
                mBuilder.setContentText(getString(R.string.notification_shout_comment));
                // The entry is recorded before the "notification_myshout_active" check, so it is
                // stored even when the notification itself is switched off.
                addNotifPrefs(NotificationInfo.Type.COMMENT_SHOUT.ordinal(), groupId);
            } else if(type.equalsIgnoreCase(TYPE_SHOUT_VOTE)) {
                mBuilder.setTicker(getString(R.string.notification_shout_poll));
                mBuilder.setContentText(getString(R.string.notification_shout_poll));

                addNotifPrefs(NotificationInfo.Type.VOTE_SHOUT.ordinal(), groupId);

            } else {
                mBuilder.setTicker(getString(R.string.notification_shout_follow));
                mBuilder.setContentText(getString(R.string.notification_shout_follow));
                addNotifPrefs(NotificationInfo.Type.FOLLOW_SHOUT.ordinal(), groupId);
            }
            // A missing preference counts as enabled.
            boolean notificationsActive = prefs.getBoolean("notification_myshout_active", true);
            if(notificationsActive) {
                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
                // A unique action per intent makes it differ under Intent.filterEquals, which
                // ignores extras. Without it, an existing PendingIntent with older extras could be
                // matched.
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                notificationIntent.putExtra("shoutcomment", true);
                notificationIntent.putExtra("shoutID", groupId);

                PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), groupId.hashCode(),
                        notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setContentIntent(intent);
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                Notification nn = mBuilder.build();

                // Each category has one fixed notification id. Cancelling first means a newer
                // event replaces the previous one and alerts again.
                mNotificationManager.cancel(1986);
                mNotificationManager.notify(1986, nn);
            }
        } else if(type != null && type.equalsIgnoreCase(TYPE_NEW_SHOUT)) {

            // The entry is recorded even when "notification_shout_active" is off.
            addNotifPrefs(NotificationInfo.Type.NEW_SHOUT.ordinal(), groupId);
            boolean notificationsActive = prefs.getBoolean("notification_shout_active", true);
            if(notificationsActive) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
                mBuilder.setTicker(getString(R.string.notification_new_shout));
                mBuilder.setContentText(getString(R.string.notification_new_shout));

                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                notificationIntent.putExtra("newshout", true);
                notificationIntent.putExtra("shoutcomment", true);
                notificationIntent.putExtra("shoutID", groupId);

                PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), groupId.hashCode(),
                        notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setContentIntent(intent);
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                Notification nn = mBuilder.build();

                mNotificationManager.cancel(1987);
                mNotificationManager.notify(1987, nn);
            }
        } else if(type != null && type.equalsIgnoreCase(TYPE_TOP_SHOUT)) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setTicker(getString(R.string.notification_top_shout));
            mBuilder.setContentText(getString(R.string.notification_top_shout));

            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            notificationIntent.putExtra(TYPE_TOP_SHOUT, true);
            // A missing id falls back to a fixed request code.
            int id = groupId == null ? 1988 : groupId.hashCode();

            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), id,
                    notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(intent);
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mNotificationManager.notify(1988, mBuilder.build());
        } else if(type != null && type.equalsIgnoreCase(TYPE_NEW_GROUP)) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setTicker(getString(R.string.notification_add_group));
            mBuilder.setContentText(getString(R.string.notification_add_group));

            mBuilder.setContentTitle(name == null ? "" : name);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
            notificationIntent.putExtra(TYPE_NEW_GROUP, true);
            notificationIntent.putExtra("groupID", groupId == null ? "" : groupId);
            notificationIntent.putExtra("name", name == null ? "" : name);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

            // A null group id is hashed as "", which gives request code 0.
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), (groupId == null ? "" : groupId).hashCode(),
                    notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

            mBuilder.setContentIntent(intent);
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mNotificationManager.notify(1985, mBuilder.build());
        } else if(type != null && type.equalsIgnoreCase(TYPE_NEW_EVENT)) {
            addNotifPrefs(NotificationInfo.Type.NEW_EVENT.ordinal(), groupId);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

            mBuilder.setTicker(getString(R.string.notification_new_event));
            mBuilder.setContentText(getString(R.string.notification_new_event));

            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            notificationIntent.putExtra("eventproximity", true);
            notificationIntent.putExtra("eventID", groupId);

            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), groupId.hashCode(),
                    notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(intent);
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification nn = mBuilder.build();

            mNotificationManager.cancel(1989);
            mNotificationManager.notify(1989, nn);
        } else if(type != null && type.equalsIgnoreCase(FLOCK_MESSAGE_RECEIVED)) {

            // All flock messages are recorded under "0". addNotifPrefs matches FLOCK_MESSAGE by
            // type, so only one flock entry exists.
            addNotifPrefs(NotificationInfo.Type.FLOCK_MESSAGE.ordinal(), "0");

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

            mBuilder.setTicker(message.getText());
            mBuilder.setContentTitle(getString(R.string.my_flock_title));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);

            // The running total is stored. For example, on the third message tot_count is 3 and
            // notification_message_more gets 3; on the first, notification_message_1 is used.
            int tot_count = prefs.getInt("notification_flock_count", 0);
            tot_count++;
            prefs.edit().putInt("notification_flock_count", tot_count).apply();

            String text="";
            if(tot_count == 1)
                text = getString(R.string.notification_message_1);
            else
                text = getString(R.string.notification_message_more, tot_count);

            mBuilder.setContentText(text);

            FlockMessage fm = new FlockMessage();
            fm.setSendDateTime(message.getSendDateTime());
            fm.setSending(false);
            fm.setText(message.getText());
            fm.setType(FLOCK_MESSAGE_RECEIVED);
            fm.setUserID(message.getUserID());
            fm.setUsername(name);

            boolean notificationsActive = prefs.getBoolean("notification_flock_active", true);

            if(notificationsActive) {

                Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
                notificationIntent.putExtra("message", fm);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                notificationIntent.putExtra("groupID", groupId != null ? groupId : "");
                prefs.edit().putString("notification_group_id", groupId == null ? "" : groupId).apply();

                PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 4452,
                        notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setContentIntent(intent);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Notification nn = mBuilder.build();
                // Vibration is OR-ed into the defaults after build, on top of the explicit sound.
                nn.defaults |= Notification.DEFAULT_VIBRATE;

                mNotificationManager.cancel(1984);
                mNotificationManager.notify(1984, nn);
            }
        } else if (type != null && (type.equalsIgnoreCase("CHAT") || type.equalsIgnoreCase("DRIN"))){
            // When the app is not active, a DRIN cancels the current alert and then sets a new
            // one, in that order.
            if(!appActive && type.equalsIgnoreCase("DRIN")) {
                Utils.cancelAlert(getApplicationContext());
                Utils.setAlert(getApplicationContext(), 0, true);
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

            mBuilder.setTicker(message.getText());

            if(name == null)
                name = "";
            mBuilder.setContentTitle(name);

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);

            // Totals are global. The per-group keys append the group id, for example
            // "notification_count" + "42" gives "notification_count42".
            int tot_count = prefs.getInt("notification_count", 0);
            int totDrinCount = prefs.getInt("notification_drin_count", 0);

            int currCount = prefs.getInt("notification_count"+groupId, 0);
            int currDrinCount = prefs.getInt("notification_drin_count"+groupId, 0);

            // A DRIN bumps only the drin counters; a CHAT bumps only the message counters.
            if(type.equalsIgnoreCase("DRIN")) {
                totDrinCount ++;
                prefs.edit().putInt("notification_drin_count", totDrinCount).apply();
                currDrinCount++;
                prefs.edit().putInt("notification_drin_count"+groupId, currDrinCount).apply();
            } else {
                tot_count++;
                prefs.edit().putInt("notification_count", tot_count).apply();
                currCount++;
                prefs.edit().putInt("notification_count"+groupId, currCount).apply();
            }

            String text="";
            // With 2 messages and 1 drin, the text is the "more" string for 2 plus the drin string
            // for 1. With no messages, only the drin text is shown.
            if(tot_count > 0) {
                if(tot_count == 1)
                    text = getString(R.string.notification_message_1);
                else
                    text = getString(R.string.notification_message_more, tot_count);

                if(totDrinCount > 0)
                    text += " "+getString(R.string.notification_message_drin, totDrinCount);
            } else
                text = getString(R.string.notification_drin, totDrinCount);

            // When the combined count is 1, this is the first pending item, so the stored group
            // list restarts with just this name.
            if(tot_count+totDrinCount == 1)
                prefs.edit().putString("notification_groups", name).apply();
            else {
                String title = prefs.getString("notification_groups", "");
                if(title.length() > 0) {
                    boolean trovato=false;
                    StringTokenizer st = new StringTokenizer(title, DELIMITER);
                    while(st.hasMoreElements()) {
                        String object = (String)st.nextElement();
                        if(object.equals(name)) {
                            trovato=true;
                            break;
                        }
                    }
                    // A name is appended only if it is not already listed. For example, "A;;;;B"
                    // plus "C" gives "A;;;;B;;;;C".
                    if(!trovato)
                        title += DELIMITER+name;
                } else
                    title += name;
                prefs.edit().putString("notification_groups", title).apply();
                // replaceAll takes a regex, but ";;;;" has no metacharacters, so it matches
                // literally. "A;;;;B" is shown as "A, B".
                String contentTitleText = title.replaceAll(DELIMITER, ", ");
                mBuilder.setContentTitle(contentTitleText);
            }

            mBuilder.setContentText(text);

            // Both the per-group switch and the global chat switch must be on. Each defaults to
            // on.
            boolean notificationsActive = (prefs.getBoolean("notification_group_active"+groupId, true) && prefs.getBoolean("notification_chat_active", true));

            if(notificationsActive) {
                Intent notificationIntent = new Intent(getApplicationContext(), ReceivedMessageActivity.class);
                notificationIntent.putExtra("message", message);
                notificationIntent.putExtra("groupID", groupId != null ? groupId : "");
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                prefs.edit().putString("notification_group_id", groupId == null ? "" : groupId).apply();

                PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 4452,
                        notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setContentIntent(intent);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }

    }

    /**
     * Keeps a JSON array of NotificationInfo in "all_notification_list". There is at most one
     * entry per id, and one entry for all flock messages. The list holds at most 20 entries; past
     * that, the first element is dropped.
     */
    private void addNotifPrefs(int type, String id) {
        NotificationInfo ni = new NotificationInfo();
        ni.setType(type);
        ni.setShoutId(id);
        ni.setTime(System.currentTimeMillis());
        ni.setActive(true);

        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);

        String jsonList = prefs.getString("all_notification_list", "");
        Gson gson = new Gson();

        // Gson returns null for the empty default string, which is why null is handled like an
        // empty list.
        NotificationInfo[] list = gson.fromJson(jsonList, NotificationInfo[].class);
        if(list == null || list.length == 0) {
            list = new NotificationInfo[1];
            list[0] = ni;
        } else {
            List<NotificationInfo> notList = new ArrayList<NotificationInfo>(Arrays.asList(list));

            boolean found=false;
            for(NotificationInfo n : notList) {
                if(n.getShoutId().equals(id)) {
                    found = true;
                    // A comment and a vote on the same shout merge into VOTE_COMMENT_SHOUT in
                    // either order. Any other new type leaves the stored type unchanged; for
                    // example, a follow after a comment stays a comment.
                    if(n.getType() == NotificationInfo.Type.COMMENT_SHOUT.ordinal() && type == NotificationInfo.Type.VOTE_SHOUT.ordinal())
                        n.setType(NotificationInfo.Type.VOTE_COMMENT_SHOUT.ordinal());
                    else if (type == NotificationInfo.Type.COMMENT_SHOUT.ordinal() && n.getType() == NotificationInfo.Type.VOTE_SHOUT.ordinal())
                        n.setType(NotificationInfo.Type.VOTE_COMMENT_SHOUT.ordinal());
                    // An updated entry keeps its position in the list. The removal below therefore
                    // drops the earliest inserted entry, not the least recently updated one.
                    n.setTime(System.currentTimeMillis());
                    n.setActive(true);
                    break;
                } else if(type == NotificationInfo.Type.FLOCK_MESSAGE.ordinal()) {
                    if(type == n.getType()) {
                        found = true;
                        n.setTime(System.currentTimeMillis());
                        n.setActive(true);
                        break;
                    }
                }

            }
            if(!found)
                notList.add(ni);
            // Each call adds at most one entry, so removing one brings 21 back to 20.
            if(notList.size() > 20)
                notList.remove(0);

            // Types are stored as enum ordinals, so reordering NotificationInfo.Type changes what
            // the stored entries mean.
            NotificationInfo[] newlist = new NotificationInfo[notList.size()];
            notList.toArray(newlist);
            list = newlist;
        }
        prefs.edit().putString("all_notification_list", gson.toJson(list)).apply();
    }
}
