/*
 * Lists stored notifications newest first and hands the tapped one back to the activity that
 * opened this screen. onCreate reads a JSON array from the "all_notification_list" preference,
 * sorts it and binds it through NotificationAdapter. The adapter picks each row's text and icon
 * from the type ordinal and formats the row's age with handleTime. A tap returns NOTIF_SELECTED
 * with extras describing the item and closes the screen. The optional menu item marks every stored
 * notification inactive, rebinds the list and writes the array back under the same key.
 */
package it.quanoto.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import it.quanoto.app.beans.NotificationInfo;
import it.quanoto.app.utils.LifecycleManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationActivity extends AppCompatActivity{

	/**
	 * Result code passed to setResult when a row is tapped; the caller reads the "isShout",
	 * "isEvent" and "id" extras from the returned intent.
	 */
	public static final int NOTIF_SELECTED = 98373;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);

		// Get tracker.
		DemoApplication application = (DemoApplication)getApplication();
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("NOTIFICHE");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
	     
         setSupportActionBar(toolbar);
         
         if (getSupportActionBar() != null) {
             getSupportActionBar().setDisplayHomeAsUpEnabled(true);
             getSupportActionBar().setDisplayShowHomeEnabled(true);
             getSupportActionBar().setTitle(R.string.notification_title);
         }

		ListView lv = (ListView)findViewById(R.id.notificationList);
		SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
		String onSt = prefs.getString("all_notification_list", "");
		
		Gson gson = new Gson();
		final NotificationInfo[] list = gson.fromJson(onSt, NotificationInfo[].class);
		// Anything that yields no array, or an empty one, falls to the else branch, which hides
		// the list and shows the empty text instead.
		if(list != null && list.length>0){
			
			// Arrays.asList wraps the parsed array rather than copying it, so sorting notList
			// reorders list itself.
			List<NotificationInfo> notList = Arrays.asList(list);
			
			// Newest first
			Collections.sort(notList,new Comparator<NotificationInfo>() {

				@Override
				public int compare(NotificationInfo lhs, NotificationInfo rhs) {
					// Compares whole seconds, larger time first. Times less than a second apart
					// compare equal: 1500 ms apart gives 1, but 800 ms apart gives 0, so the
					// stable sort keeps such items in their stored order.
					return (int) ((rhs.getTime()-lhs.getTime())/1000L);
				}
			});

			final NotificationAdapter adapter = new NotificationAdapter(getApplicationContext(), notList);
			
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NotificationInfo info = (NotificationInfo) adapter.getItem(position);
					Intent result = new Intent();
					// Every type except FLOCK_MESSAGE and NEW_EVENT counts as a shout, so an
					// ordinal matching no known type also returns isShout true.
					boolean isShout = info.getType() == NotificationInfo.Type.FLOCK_MESSAGE.ordinal() || info.getType() == NotificationInfo.Type.NEW_EVENT.ordinal() ? false : true;
					boolean isEvent = info.getType() == NotificationInfo.Type.NEW_EVENT.ordinal();
					result.putExtra("isShout", isShout);
					result.putExtra("isEvent", isEvent);
					// Flock messages carry no "id" extra; shouts and events both pass getShoutId
					// under that key.
					if(isShout || isEvent)
						result.putExtra("id", info.getShoutId());
					setResult(NOTIF_SELECTED, result);
					finish();
				}
			});
			
		}else{
			lv.setVisibility(View.GONE);
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item exists only when the launching intent sets "showMenu". It is added without an
		// id, so onOptionsItemSelected treats any item other than home as mark-all-read.
		if(getIntent().getBooleanExtra("showMenu", false)){
			menu.add(getString(R.string.notification_read));
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==android.R.id.home){
			finish();
		}else{
			// Mark all notifications as read; a missing list reads as an empty one
			SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
			String onSt = prefs.getString("all_notification_list", "[]");
			Gson gson = new Gson();
			final NotificationInfo[] list = gson.fromJson(onSt, NotificationInfo[].class);

			// Clearing the active flag makes the rebuilt adapter draw every row white instead of
			// with the main_theme_bg highlight.
			for (NotificationInfo notificationInfo : list) {
				notificationInfo.setActive(false);
			}
			
			List<NotificationInfo> notList = Arrays.asList(list);
			
			Collections.sort(notList,new Comparator<NotificationInfo>() {

				@Override
				public int compare(NotificationInfo lhs, NotificationInfo rhs) {
					return (int) ((rhs.getTime()-lhs.getTime())/1000L);
				}
			});
			
			// A fresh adapter over the updated list replaces the one set in onCreate, so the
			// screen shows the read state at once.
			final NotificationAdapter adapter = new NotificationAdapter(getApplicationContext(), notList);
			ListView lv = (ListView)findViewById(R.id.notificationList);
			lv.setAdapter(adapter);
			
			// Because notList is a view of list, the saved JSON is the sorted, all-inactive array.
			// commit writes it before returning.
			String newStr = gson.toJson(list);
			prefs.edit().putString("all_notification_list",newStr).commit();
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	
    @Override
    protected void onStart() {
        // Each start and stop is reported to LifecycleManager with the application context before
        // the superclass call.
        LifecycleManager.onActivityStarted(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(getApplicationContext());
        super.onStop();
    }
    
    
	/**
	 * Binds a fixed list to notification_item rows. It keeps the list it was given and never
	 * changes it, so showing different data takes a new adapter, as the menu handler does.
	 */
	public static class NotificationAdapter extends BaseAdapter{
		
		private Context mContext;
		private List<NotificationInfo> mList;
		
		public NotificationAdapter(Context context,List<NotificationInfo> array){
			
			mContext = context;
			mList = array;
			
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not notification ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// A new row is inflated once and its three child views are cached in a ViewHolder tag;
			// a recycled row reuses that tag without calling findViewById.
			if(convertView== null){
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.notification_item, parent,false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.notifImage);
				holder.text = (TextView) convertView.findViewById(R.id.notifText);
				holder.time= (TextView) convertView.findViewById(R.id.timeText);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			
			String item = "";
			
			NotificationInfo ni = mList.get(position);
			
			// Maps the type ordinal to a string and an icon. Three types share
			// notif_comment_shout, and a type matching none leaves the text empty and sets no
			// image here.
			if(ni.getType() == NotificationInfo.Type.NEW_SHOUT.ordinal()){
				item = mContext.getString(R.string.new_shout_notif_txt);
				holder.image.setImageResource(R.drawable.notif_new_shout);
			}
			else if(ni.getType() == NotificationInfo.Type.COMMENT_SHOUT.ordinal()){
				item = mContext.getString(R.string.comment_shout_notif_txt);
				holder.image.setImageResource(R.drawable.notif_comment_shout);
			}else if(ni.getType() == NotificationInfo.Type.VOTE_SHOUT.ordinal()){
				item = mContext.getString(R.string.vote_shout_notif_txt);
				holder.image.setImageResource(R.drawable.notif_vote_shout);
			}else if(ni.getType() == NotificationInfo.Type.VOTE_COMMENT_SHOUT.ordinal()){
				item = mContext.getString(R.string.vote_comment_shout_notif_txt);
				holder.image.setImageResource(R.drawable.notif_comment_shout);
			}else if(ni.getType() == NotificationInfo.Type.FOLLOW_SHOUT.ordinal()){
				item = mContext.getString(R.string.follow_shout_notif_txt);
				holder.image.setImageResource(R.drawable.notif_comment_shout);
			}else if(ni.getType() == NotificationInfo.Type.FLOCK_MESSAGE.ordinal()){
				item = mContext.getString(R.string.flock_notif_txt);
				holder.image.setImageResource(R.drawable.notif_chat_flock);
			}else if(ni.getType() == NotificationInfo.Type.NEW_EVENT.ordinal()){
				item = mContext.getString(R.string.notification_new_event);
				holder.image.setImageResource(R.drawable.pin_spot);
			}
			
			holder.text.setText(item);
			holder.time.setText(handleTime(ni.getTime()));
			
			// Active (unread) rows get the theme background. Other rows are set to white
			// explicitly because a recycled view keeps its previous colour.
			if(ni.isActive()){
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.main_theme_bg));
			}else
				convertView.setBackgroundColor(Color.WHITE);
			
			return convertView;
		}
		
		/**
		 * Turns a post time in millis into a relative phrase such as "3 days". Months are compared
		 * as calendar indexes (year*12+month), so crossing a month boundary counts as one month
		 * even when only a day passed. Times in the future give the minutes string, and any
		 * exception leaves the empty string.
		 */
		private String handleTime(final long datePostMillis) {

			String response = "";

			try {
				final long nowTimeMillis = System.currentTimeMillis();
				if (nowTimeMillis < datePostMillis) {
					response = mContext.getString(R.string.date_diff_minutes);
				} else {
					final Calendar now = Calendar.getInstance();

					final Calendar datePost = Calendar.getInstance();
					datePost.setTimeInMillis(datePostMillis);

					final int monthNow = (now.get(Calendar.YEAR) * 12
							+ now.get(Calendar.MONTH)) + 1;
					final int monthPost = (datePost.get(Calendar.YEAR) * 12
							+ datePost.get(Calendar.MONTH)) + 1;
					final int diffMonth = monthNow - monthPost;

					final long diffMillisInDay = (nowTimeMillis - datePostMillis)
							/ 86400000L;
					final long diffMillisInHour = (nowTimeMillis - datePostMillis)
							/ 3600000L;

					// Whole years come from integer division: 25 months gives 2 with the plural
					// string, and 12 to 23 months give 1 with the singular.
					if (diffMonth > 11) {
						response = (diffMonth / 12)
								+ ((diffMonth / 12) == 1 ? " "
										+ mContext.getString(R.string.date_diff_year)
										: " "
												+ mContext.getString(R.string.date_diff_years));
					} else if ((diffMonth == 1) && (diffMillisInDay < 31)) {

						// The post is in the previous calendar month but under 31 elapsed days: 5
						// days ago across a month change shows "5 days", not "1 month". Under one
						// full day shows hours.
						if (diffMillisInDay == 0) {
							response = Long.toString(diffMillisInHour)
									+ ((diffMillisInHour == 1) ? " "
											+ mContext.getString(R.string.date_diff_hour)
											: " "
											+ mContext.getString(R.string.date_diff_hours));
						} else {
							response = Long.toString(diffMillisInDay)
									+ ((diffMillisInDay == 1) ? " "
											+ mContext.getString(R.string.date_diff_day)
											: " "
											+ mContext.getString(R.string.date_diff_days));
						}

					} else if (diffMonth > 0) {
						response = diffMonth
								+ ((diffMonth == 1) ? " "
										+ mContext.getString(R.string.date_diff_month)
										: " "
												+ mContext.getString(R.string.date_diff_months));
					} else if (diffMillisInDay > 0) {
						// Same calendar month: at least one full day shows days, otherwise at
						// least one full hour shows hours, otherwise the minutes string.
						response = Long.toString(diffMillisInDay)
								+ ((diffMillisInDay == 1) ? " "
										+ mContext.getString(R.string.date_diff_day)
										: " " + mContext.getString(R.string.date_diff_days));
					} else if (diffMillisInHour > 0) {
						response = Long.toString(diffMillisInHour)
								+ ((diffMillisInHour == 1) ? " "
										+ mContext.getString(R.string.date_diff_hour)
										: " " + mContext.getString(R.string.date_diff_hours));
					} else {
						response = mContext.getString(R.string.date_diff_minutes);
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return response;
		}
	}
	
	/**
	 * Per-row cache of the child views, stored as the row's tag in getView.
	 */
	static class ViewHolder{
		ImageView image;
		TextView text;
		TextView time;
	}
	
}
