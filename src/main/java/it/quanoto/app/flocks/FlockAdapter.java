/*
 * Binds a list of FlockMessage chat messages to rows, using a right-hand bubble when the sender id
 * equals the "user_id" stored in shared preferences and a left-hand bubble otherwise. Rows reuse
 * views through ViewHolder. A date header shows on the first row, or when its formatted date
 * differs from the previous row's. Photo and name are hidden when the previous message has the
 * same sender. Photo views get a rounded placeholder and an ImageTag carrying the sender's image
 * URL, and message text gets clickable spans for URLs found by Extractor.
 */
package it.quanoto.app.flocks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.CustomMovementMethod;
import it.quanoto.app.utils.Extractor;
import it.quanoto.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("InflateParams")
public class FlockAdapter extends BaseAdapter {

	/**
	 * Caches both bubble layouts' views so each bind skips findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView date;
		TextView text;
		RelativeLayout layout;
		ImageView userphoto;
		TextView mytext;
		RelativeLayout mylayout;
		ImageView myphoto;
	}

	/**
	 * Stored as a photo view's tag. It holds the image URL and whether that view still has only
	 * the placeholder.
	 */
	public class ImageTag {
		public boolean to_download;
		public String url;
	}

	private Context mContext;
	private String userID;
	private List<FlockMessage> messages;

	public FlockAdapter(Context context, List<FlockMessage> list, FlockFragment parent) {
		super();
		mContext = context;
		messages = list;
		SharedPreferences prefs = mContext.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		// Defaults to "" when no id is stored, so every message then uses the other-user bubble
		// unless its own id is empty.
		userID = prefs.getString("user_id", "");
	}

	public List<FlockMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<FlockMessage> messages) {
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing.
		return position < messages.size() ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Inflates and builds a holder only when there is no recycled view; otherwise it reuses
		// the holder stored in the view's tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.chat_item_new, null);
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.postdate);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
			holder.userphoto = (ImageView) convertView.findViewById(R.id.userphoto);

			holder.mylayout = (RelativeLayout) convertView.findViewById(R.id.layoutMe);
			holder.mytext = (TextView) convertView.findViewById(R.id.mytext);
			holder.myphoto = (ImageView) convertView.findViewById(R.id.myphoto);

			// setTextIsSelectable exists from API 11 onward, and GINGERBREAD_MR1 is API 10.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				holder.text.setTextIsSelectable(true);
				holder.mytext.setTextIsSelectable(true);
			}

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		FlockMessage curr = messages.get(position);
		boolean hide_image = false;
		// Movement methods are reset on every bind for both text views, whichever one is shown.
		holder.text.setMovementMethod(new CustomMovementMethod());
		holder.text.setLinksClickable(true);

		holder.mytext.setMovementMethod(new CustomMovementMethod());
		holder.mytext.setLinksClickable(true);

		if(position == 0) {
			/* first item date always visible */
			holder.date.setText(formatDate(curr.getSendDateTime()));
			holder.date.setVisibility(View.VISIBLE);
		}
		else {
			/* other items have the date visible only when date is changed */
			FlockMessage prev = messages.get(position - 1);
			// Compares formatted strings, which include the minute. Messages sent at 10:02 and
			// 10:02 share one header, while 10:02 followed by 10:03 shows a new one.
			String currDate = formatDate(curr.getSendDateTime());
			String prevDate = formatDate(prev.getSendDateTime());
			if (currDate.equals(prevDate)) {
				holder.date.setVisibility(View.GONE);
			} else {
				holder.date.setVisibility(View.VISIBLE);
				holder.date.setText(currDate);
			}

			/* hide image and name if the previous item is from the same user */
			if(prev.getUserID().equalsIgnoreCase(curr.getUserID())){
				hide_image = true;
			}
		}




		String mex = curr.getText();
		if (mex == null)
			mex = "";
		
		// The photo URL is the base URL plus the sender id plus ".jpg".
		String imageUrl = it.quanoto.app.utils.Constants.getUSER_IMAGE_BASE_URL() + curr.getUserID() + ".jpg";

		BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.user_image);
		// Converts 40dp and 2dp to pixels, so a density of 2.0 gives 80 and 4.
		int radius = (int) (40 * mContext.getResources().getDisplayMetrics().density);
		int diff = (int) (2 * mContext.getResources().getDisplayMetrics().density);

		if(userID.equals(curr.getUserID())) {
			holder.layout.setVisibility(View.GONE);
			holder.mylayout.setVisibility(View.VISIBLE);

			holder.mytext.setText(parseTextAndLinkify(mex));

			// Messages still sending are drawn light grey, and sent ones white.
			if(curr.isSending()) {
				holder.mytext.setTextColor(Color.LTGRAY);
			}
			else {
				holder.mytext.setTextColor(Color.WHITE);
			}
			if(hide_image) {
				// INVISIBLE keeps the photo's space in the layout. Clearing the tag makes the next
				// bind of this view install a fresh placeholder.
				holder.myphoto.setVisibility(View.INVISIBLE);
				holder.myphoto.setTag(null);
			} 
			else {
				holder.myphoto.setVisibility(View.VISIBLE);				
	
				ImageTag tag = (ImageTag) holder.myphoto.getTag();
				// Same URL with to_download false leaves the current bitmap untouched; the
				// reassignment changes nothing.
				if(tag != null && imageUrl.equalsIgnoreCase(tag.url) && tag.to_download == false) {
					tag.to_download = false;
				}
				else {	
					// Otherwise it shows the rounded default image and tags the view with
					// to_download true.
					holder.myphoto.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
					tag = new ImageTag();
					tag.url = imageUrl;
					tag.to_download = true;
					holder.myphoto.setTag(tag);
				}				
			}
			holder.name.setVisibility(View.GONE);
		}
		else { 
			holder.layout.setVisibility(View.VISIBLE);
			holder.mylayout.setVisibility(View.GONE);

			holder.text.setText(parseTextAndLinkify(mex));

			if(hide_image) {
				holder.userphoto.setVisibility(View.INVISIBLE);
				holder.userphoto.setTag(null);
				holder.name.setVisibility(View.GONE);
			} 
			else {
				holder.name.setVisibility(View.VISIBLE);
				holder.userphoto.setVisibility(View.VISIBLE);				

				ImageTag tag = (ImageTag) holder.userphoto.getTag();
				if(tag != null && imageUrl.equalsIgnoreCase(tag.url) && tag.to_download == false) {
					tag.to_download = false;
				}
				else {	
					holder.userphoto.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
					tag = new ImageTag();
					tag.url = imageUrl;
					tag.to_download = true;
					holder.userphoto.setTag(tag);
				}				
			}

			// The name is set even when hidden above.
			holder.name.setText(curr.getUsername());
		}

		return convertView;
	}

	/**
	 * Parses a UTC timestamp like "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" and formats it in the device time
	 * zone. It returns "HH:mm" for today, "dd MMM <event_time> HH:mm" for other days, and "" if
	 * parsing fails.
	 */
	private String formatDate(String sendDateTime) {
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		SimpleDateFormat format3 = new SimpleDateFormat("dd MMM '" + mContext.getString(R.string.event_time) + "' HH:mm",  Locale.getDefault());

		String returnDate = "";

		try {
			Date date = format1.parse(sendDateTime);
			Calendar cal = GregorianCalendar.getInstance();
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.setTime(date);
			// "Today" means the same day of year and year as now, both read in the default time
			// zone.
			if( cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) ) {
				returnDate = format2.format(date);
			} 
			else {
				returnDate = format3.format(date);
			} 

		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return returnDate;
	}

	/**
	 * Only URL entities become spans; other entity types are skipped.
	 */
	private android.text.SpannableString parseTextAndLinkify(String title) {
		SpannableString text = new SpannableString(title);
		// Parse links
		Extractor extractor = new Extractor();
		List<Extractor.Entity> entities = extractor.extractEntitiesWithIndices(title);
		for (Extractor.Entity entitiy : entities) {
			switch (entitiy.getType()) {
			case URL:
				final String tag = entitiy.getValue();

				ClickableSpan clickableSpan = new ClickableSpan() {
					// Copied into a field so onClick can prefix it in place.
					String url = tag;
					@Override
					public void onClick(View view) {

						if(url.trim().length() > 0){
							try {
								if(!url.startsWith("http"))
									url = "http://" + url;
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								// NEW_TASK is required when mContext is not an Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {// override updateDrawState
						// Draws the span in the paint's link color, underlined.
						ds.setColor(ds.linkColor);
						ds.setUnderlineText(true); // set to false to remove underline
					}
				};
				// The span covers the entity's start and end indices as reported by Extractor.
				text.setSpan(clickableSpan, entitiy.getStart(), entitiy.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				break;
			}
		}
		return text;

	}
}
