/*
 * Turns a list of chat messages into rows of one layout that holds both a bubble for others and a
 * bubble for the user, and shows only the one that matches the sender. Each row compares its
 * message with the one above to decide whether to show the date label, the avatar and the sender
 * name, so the result depends on list order. Message text gets clickable URL spans, and the user's
 * id is read from shared preferences when the adapter is built.
 */
package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import it.quanoto.app.beans.Message;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.CustomMovementMethod;
import it.quanoto.app.utils.Extractor;
import it.quanoto.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Group chat list adapter. The user's own messages use the "Me" layout, the others show the
 * sender's name from the group's friends. Every photo view carries an ImageTag, which
 * ChatFragment reads to load the avatars.
 */
@SuppressLint("InflateParams")
public class ChatAdapter extends BaseAdapter {

	/**
	 * Caches a row's views so recycled rows skip findViewById; the plain fields serve others'
	 * messages and the "my" fields the user's own.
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
	 * to_download is true while the view still shows the placeholder and url has yet to be loaded.
	 */
	public class ImageTag {
		public boolean to_download;
		public String url;
	}

	private Context mContext;
	private String userID;
	private List<Message> messages;
	/**
	 * Maps user id to display name; it may be null, and a missing entry shows an empty name.
	 */
	private HashMap<String, String> names;

	public ChatAdapter(Context context, List<Message> list, HashMap<String, String> names, ChatFragment parent) {
		mContext = context;
		messages = list;
		this.names = names;
		// Read once, so a change of user needs a new adapter.
		userID = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).getString("user_id", "");
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return position < messages.size() ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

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

			// Set once per inflated row, because these settings stay on the view when it is
			// recycled.
			holder.text.setTextIsSelectable(true);
			holder.mytext.setTextIsSelectable(true);
			holder.text.setMovementMethod(new CustomMovementMethod());
			holder.text.setLinksClickable(true);
			holder.mytext.setMovementMethod(new CustomMovementMethod());
			holder.mytext.setLinksClickable(true);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Message curr = messages.get(position);
		boolean hide_image = false;

		String currDate = formatDate(curr.getSendDateTime());
		// Example: if rows 4 and 5 share a user id (compared ignoring case) and both format to
		// "14:05", row 5 hides its date label, its photo and, for others' messages, the name.
		if (position > 0) {
			Message prev = messages.get(position - 1);
			hide_image = prev.getUserID() != null && prev.getUserID().equalsIgnoreCase(curr.getUserID());
			if (currDate.equals(formatDate(prev.getSendDateTime())))
				currDate = null;
		}
		// The date header shows on the first row and wherever the label changes.
		if (currDate == null) {
			holder.date.setVisibility(View.GONE);
		} else {
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setText(currDate);
		}

		// A drin carries no text.
		CharSequence mex;
		if ("DRIN".equals(curr.getType()))
			mex = mContext.getString(R.string.drin_message);
		else
			mex = parseTextAndLinkify(curr.getText() == null ? "" : curr.getText());

		// Built for every row, but setPhoto keeps the current bitmap when the view already holds
		// this url's loaded image.
		String imageUrl = Constants.getUSER_IMAGE_BASE_URL() + curr.getUserID() + ".jpg";
		boolean mine = userID.equals(curr.getUserID());

		holder.layout.setVisibility(mine ? View.GONE : View.VISIBLE);
		holder.mylayout.setVisibility(mine ? View.VISIBLE : View.GONE);
		if (mine) {
			holder.mytext.setText(mex);
			// A message still being sent shows in light grey until isSending turns false.
			holder.mytext.setTextColor(curr.isSending() ? Color.LTGRAY : Color.WHITE);
			setPhoto(holder.myphoto, hide_image ? null : imageUrl);
			holder.name.setVisibility(View.GONE);
		}
		else {
			holder.text.setText(mex);
			setPhoto(holder.userphoto, hide_image ? null : imageUrl);
			holder.name.setVisibility(hide_image ? View.GONE : View.VISIBLE);
			String name = names == null ? null : names.get(curr.getUserID());
			holder.name.setText(name == null ? "" : name);
		}

		return convertView;
	}

	/**
	 * A null url hides the photo (same sender as the row above); its tag then asks for no download.
	 * A tag with the same url already downloaded keeps the bitmap shown.
	 */
	private void setPhoto(ImageView photo, String url) {
		// INVISIBLE rather than GONE keeps the photo's space, so the bubble keeps the same indent
		// as the row above.
		photo.setVisibility(url == null ? View.INVISIBLE : View.VISIBLE);
		ImageTag tag = (ImageTag) photo.getTag();
		if (url != null && tag != null && url.equalsIgnoreCase(tag.url) && !tag.to_download)
			return;
		if (url != null) {
			BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.user_image);
			// 40 and 2 density-independent units converted to pixels; at density 2.0 that is 80
			// and 4.
			int radius = (int) (40 * mContext.getResources().getDisplayMetrics().density);
			int diff = (int) (2 * mContext.getResources().getDisplayMetrics().density);
			photo.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
		}
		tag = new ImageTag();
		tag.url = url;
		tag.to_download = url != null;
		photo.setTag(tag);
	}

	/**
	 * Parses the UTC timestamp and returns only hours and minutes for a message sent today,
	 * otherwise day, month, a localized word and the time. On null or unparseable input the
	 * exception is logged and the empty string is returned, so two neighbouring bad dates compare
	 * equal and share one label.
	 */
	private String formatDate(String sendDateTime) {
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		SimpleDateFormat format3 = new SimpleDateFormat("dd MMM '" + mContext.getString(R.string.event_time) + "' HH:mm", Locale.getDefault());

		String returnDate = "";
		try {
			Date date = format1.parse(sendDateTime);
			Calendar cal = GregorianCalendar.getInstance();
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.setTime(date);
			// Both calendars use the default time zone, so "today" means the local day even though
			// the input is in UTC.
			if (cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
				returnDate = format2.format(date);
			else
				returnDate = format3.format(date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnDate;
	}

	/**
	 * Wraps each URL found by Extractor in a span that opens a viewer for it; other entity types
	 * are skipped.
	 */
	private SpannableString parseTextAndLinkify(String title) {
		SpannableString text = new SpannableString(title);
		Extractor extractor = new Extractor();
		for (Extractor.Entity entity : extractor.extractEntitiesWithIndices(title)) {
			if (entity.getType() != Extractor.Entity.Type.URL)
				continue;
			final String value = entity.getValue();
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					String url = value.startsWith("http") ? value : "http://" + value;
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// NEW_TASK lets the start work when mContext is not an activity; failures,
						// such as no app able to open the link, are only logged.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(ds.linkColor);
					ds.setUnderlineText(true);
				}
			};
			text.setSpan(clickableSpan, entity.getStart(), entity.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return text;
	}
}
