/*
 * Builds the rows of an event's message list: sender name and photo, message text with clickable
 * web links, an optional attached photo and a date header. The header shows only on the first row
 * or when a row's formatted date differs from the previous row's. Neither photo is downloaded
 * here. getView sets a placeholder and a tag: an ImageTag marked to_download for the sender, and
 * the photo URL or the message type for the attachment.
 */
package it.quanoto.app.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.EventMessage;
import it.quanoto.app.friends.UserProfileActivity;
import it.quanoto.app.shout.ShoutImageActivity;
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

/**
 * Rows are inflated with a null parent, which this annotation keeps lint from flagging.
 */
@SuppressLint("InflateParams")
public class EventMessageAdapter extends BaseAdapter {

	private Context mContext;
	private List<EventMessage> messages;
	private String eventId;

	public EventMessageAdapter(Context mContext, List<EventMessage> list, String eventId) {
		this.mContext = mContext;
		this.messages = list;
		this.eventId = eventId;
	}

	public List<EventMessage> getMessages() {
		return messages;
	}

	/**
	 * Only swaps the reference; the list view sees the new list after the caller notifies the
	 * adapter of the change.
	 */
	public void setMessages(List<EventMessage> messages) {
		this.messages = messages;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		if (position < messages.size())
			return messages.get(position);

		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.event_comment_item, null);

			ViewHolder holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.postdate);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.userphoto = (ImageView) convertView.findViewById(R.id.userphoto);
			holder.image = (ImageView) convertView.findViewById(R.id.image);

			// Selectable text needs an API level above GINGERBREAD_MR1, so older devices skip it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) // honycom
				holder.text.setTextIsSelectable(true);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		final EventMessage curr = messages.get(position);

		holder.text.setMovementMethod(new CustomMovementMethod());
		holder.text.setLinksClickable(true);
		
		// Solo per il primissimo, oppure per quelli oltre il primo se HANNO una data DIVERSA inserisco la data e la faccio vedere
		if(position == 0) {
			holder.date.setText(formatDate(curr.getSendDateTime()));
			holder.date.setVisibility(View.VISIBLE);
		}
		else {
			EventMessage prev = messages.get(position - 1);
			String currDate = formatDate(curr.getSendDateTime());
			// Dates are compared as formatted strings ending in hours and minutes. Two messages
			// sent today at 10:00 and 10:05 format as "10:00" and "10:05", and each gets a header.
			// Two in the same minute, or two that both fail to parse to "", share one header.
			String prevDate = formatDate(prev.getSendDateTime());
			
			if(currDate.equals(prevDate))
				holder.date.setVisibility(View.GONE);
			else {
				holder.date.setVisibility(View.VISIBLE);
				holder.date.setText(currDate);
			}
		}

		View.OnClickListener startProfileListener = new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserProfileActivity.class);
				intent.putExtra("name", curr.getUsername());
				intent.putExtra("id", curr.getUserID());
				// FLAG_ACTIVITY_NEW_TASK is needed for startActivity when mContext is not an
				// activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				mContext.startActivity(intent);
				
			}
		};

		holder.name.setOnClickListener(startProfileListener);
		holder.userphoto.setOnClickListener(startProfileListener);

		String mex =  curr.getText();
		String imageUrl = Constants.getUSER_IMAGE_BASE_URL() + curr.getUserID() + ".jpg";
		BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.user_image);
		final int radius = (int) (36 * mContext.getResources().getDisplayMetrics().density);
		final int diff = (int) (2 * mContext.getResources().getDisplayMetrics().density);

		// IMPORTANTE INSERITE MESSAGGIO
		holder.text.setText(parseTextAndLinkify(mex));

		// LOGICA DI CARICAMENTO immagine LINK
		ImageTag tag = (ImageTag) holder.userphoto.getTag();

		// The default photo and a fresh to_download tag replace what the view holds when it has no
		// tag, when its tag names another URL (ignoring case), or when its photo still awaits
		// download. A recycled row moving from user 7 to user 9 is reset. A row already tagged for
		// this user and not to_download keeps its bitmap.
		if ((tag == null) || (!imageUrl.equalsIgnoreCase(tag.url)) || tag.to_download) {
			// Set default image
			holder.userphoto.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));

			ImageTag tag1 = new ImageTag();
			tag1.url = imageUrl;
			tag1.to_download = true;
			holder.userphoto.setTag(tag1);
		}

		
		// LOGICA DI CARICAMENTO foto
		if(curr.isImage() && curr.getImageNum() >= 0) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageResource(R.drawable.foto_placeholder);
			
			// In questo momento NON ho info
			if(curr.getImageNum() == 0) {
				// With no image number, the tag holds the message type, and any click listener
				// left from a recycled row is cleared.
				holder.image.setTag(curr.getType());
				holder.image.setOnClickListener(null);
			}
			else {
				// For image number 3 this builds EVENT_IMAGE_BASE_URL + eventId + "/3.jpg".
				final String url = Constants.getEVENT_IMAGE_BASE_URL() + eventId + "/" + curr.getImageNum() + ".jpg"; 
				holder.image.setTag(url);
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(mContext, ShoutImageActivity.class);
						i.putExtra("url_extra", url);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(i);
					}
				});
			}
		}
		else
			holder.image.setVisibility(View.GONE);
		
		holder.name.setText(curr.getUsername());
		holder.name.setVisibility(View.VISIBLE);

		return convertView;
	}
	
	private String formatDate(String sendDateTime) {
		// Input is parsed as an ISO timestamp with milliseconds and a literal Z, read as GMT.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat today = new SimpleDateFormat("HH:mm", Locale.getDefault());
		SimpleDateFormat later = new SimpleDateFormat("dd MMM '" + mContext.getString(R.string.event_time) + "' HH:mm", Locale.getDefault());
		Date date;
		String returnDate = "";
		
		try {
			// A parse failure is caught and printed, and the method returns an empty string.
			date = format1.parse(sendDateTime);
			
			// se è oggi 
			Calendar curr = GregorianCalendar.getInstance();
			Calendar msg = GregorianCalendar.getInstance();
			msg.setTime(date);
			// Today is decided by day of year and year in the device's default time zone and gives
			// just the time. Other days get day, month, the event_time string and the time.
			if(curr.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR) && curr.get(Calendar.YEAR) == msg.get(Calendar.YEAR))
				returnDate = today.format(date);
			else
				returnDate = later.format(date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
			
		return returnDate;
	}

	static class ViewHolder {
		TextView date;
		TextView name;
		TextView text;
		ImageView image;
		ImageView userphoto;
	}

	public class ImageTag {
		public String url;
		public boolean to_download;
	}

	private SpannableString parseTextAndLinkify(String title) {
		SpannableString text = new SpannableString(title);
		
		// Collect links
		Extractor extractor = new Extractor();
		List<Extractor.Entity> entities = extractor.extractEntitiesWithIndices(title);
		
		for(final Extractor.Entity entitiy : entities) {
			switch (entitiy.getType()) {
				case URL:
					ClickableSpan clickableSpan = new ClickableSpan() {
						String url = entitiy.getValue();
						@Override
						public void onClick(View view) {
							if (url.trim().length() > 0)
								try {
									if (!url.startsWith("http"))
										url = "http://" + url;
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(intent);
								}
								catch (Exception e) { e.printStackTrace(); }
						}
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(ds.linkColor);
							ds.setUnderlineText(true);
						}
					};
					// The span covers the entity from its start index to its end index, inclusive
					// at both edges.
					text.setSpan(clickableSpan, entitiy.getStart(), entitiy.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					break;
				// Entities other than URLs get no span.
				default:
					break;
			}
		}
		
		return text;
	}
}
