/*
 * Turns a list of FlockMessage comments into list rows and reuses inflated rows through a
 * ViewHolder kept in each row's tag. For each row, getView fills in the author name. It shows a
 * date header only when the formatted send time differs from the previous message's, and it turns
 * URLs in the text into clickable spans through parseTextAndLinkify. The author photo gets an
 * ImageTag that records its URL. Tapping the name or photo opens the author's profile, and tapping
 * a link opens it in a viewer app.
 */
package it.quanoto.app.shout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.friends.UserProfileActivity;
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
public class ShoutCommentAdapter extends BaseAdapter {

	private Context mContext;
	private List<FlockMessage> messages;

	/**
	 * Current user's id, read once from the app's shared preferences; it is the empty string when
	 * nothing is stored.
	 */
	private String userID;

	public ShoutCommentAdapter(Context context, List<FlockMessage> list) {
		super();

		this.mContext = context;
		this.messages = list;

		userID = mContext.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
				.getString("user_id", "");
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
		// Positions past the end return null instead of throwing.
		return (position < messages.size()) ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.comment_item, null);

			holder = new ViewHolder();

			holder.date = (TextView) convertView.findViewById(R.id.postdate);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.userphoto = (ImageView) convertView
					.findViewById(R.id.userphoto);

			// setTextIsSelectable exists only from API 11, the level just above GINGERBREAD_MR1.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				holder.text.setTextIsSelectable(true);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FlockMessage curr = messages.get(position);

		// This state is set on every call, not only when a row is inflated, because a recycled row
		// still carries the previous message's text, listeners and visibility.
		holder.text.setMovementMethod(new CustomMovementMethod());
		holder.text.setLinksClickable(true);

		// The first row always shows its date. Later rows compare formatted strings, so two
		// messages sent today at 14:05 share one header, while 14:05 and 14:06 each show one. If
		// both parses fail, both strings are empty and equal, so the header hides.
		if (position == 0) {
			holder.date.setText(formatDate(curr.getSendDateTime()));
			holder.date.setVisibility(View.VISIBLE);
		} else {
			final FlockMessage prev = messages.get(position - 1);
			String currDate = formatDate(curr.getSendDateTime());
			String prevDate = formatDate(prev.getSendDateTime());
			if (currDate.equals(prevDate)) {
				holder.date.setVisibility(View.GONE);
			} else {
				holder.date.setVisibility(View.VISIBLE);
				holder.date.setText(currDate);
			}
		}

		// The listener captures curr, so each binding makes a new one that opens the profile of
		// the message now shown in this row.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, UserProfileActivity.class);
				i.putExtra("name", curr.getUsername());
				i.putExtra("id", curr.getUserID());
				// NEW_TASK lets the start succeed when mContext is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		};

		holder.name.setOnClickListener(listener);
		holder.userphoto.setOnClickListener(listener);

		String mex = curr.getText();
		String imageUrl = Constants.getUSER_IMAGE_BASE_URL() + curr.getUserID()
				+ ".jpg";

		BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.user_image);

		// Placeholder sizing in pixels: at density 2, radius is 100 and diff is 4.
		int radius = (int)(50 * mContext.getResources().getDisplayMetrics().density);
		int diff = (int)(2 * mContext.getResources().getDisplayMetrics().density);

		holder.text.setText(parseTextAndLinkify(mex));
		ImageTag tag = (ImageTag) holder.userphoto.getTag();

		// A fresh row, a row recycled from a different image URL, or a row still marked
		// to_download gets the rounded placeholder and a new tag. Otherwise the current image is
		// left as it is.
		if (tag == null
				|| !imageUrl.equalsIgnoreCase(tag.url)
				|| tag.to_download) {

			holder.userphoto.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
			ImageTag tag1 = new ImageTag();
			tag1.url = imageUrl;
			tag1.to_download = true;
			holder.userphoto.setTag(tag1);
		}

		holder.name.setText(curr.getUsername());
		holder.name.setVisibility(View.VISIBLE);

		return convertView;
	}

	/**
	 * Parses the server timestamp as GMT, then compares its day and year with the device's current
	 * local date. Today gives hours and minutes only, and other days add day, month and the
	 * event_time string. A parse failure prints the stack trace and returns an empty string.
	 */
	private String formatDate(String sendDateTime) {

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		SimpleDateFormat simpleformat = new SimpleDateFormat("HH:mm",
				Locale.getDefault());

		SimpleDateFormat simpleformat2 = new SimpleDateFormat(
				"dd MMM '" + mContext.getString(R.string.event_time) + "' HH:mm",
				Locale.getDefault());

		String returnDate = "";
		try {

			Date date = format.parse(sendDateTime);

			Calendar cal = GregorianCalendar.getInstance();
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.setTime(date);

			if ((cal.get(Calendar.DAY_OF_YEAR) == cal2
					.get(Calendar.DAY_OF_YEAR))
					&& (cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)))
				returnDate = simpleformat.format(date);
			else
				returnDate = simpleformat2.format(date);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return returnDate;
	}

	/**
	 * Converts URLs in messages to clickable links
	 */
	private SpannableString parseTextAndLinkify(String title) {

		final SpannableString text = new SpannableString(title);

		Extractor extrator = new Extractor();

		List<Extractor.Entity> entities = extrator
				.extractEntitiesWithIndices(title);

		// Only URL entities get a span; other entities leave their text plain.
		for (final Extractor.Entity entitiy : entities) {

			ClickableSpan clickableSpanLink;
			final String tag;

			switch (entitiy.getType()) {
			case URL:

				/***** Type == Link ******/

				tag = entitiy.getValue();

				clickableSpanLink = new ClickableSpan() {

					String url = tag;

					@Override
					public void onClick(View widget) {

						// A blank value does nothing.
						if (url.trim().length() <= 0) {
							return;
						}

						try {

							if (!url.startsWith("http"))
								url = "http://" + url;

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));

							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);

						} catch (Exception exception) {
							// A failure to start, such as no app handling the link, is printed and
							// ignored.
							exception.printStackTrace();
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						// Draws the span in the theme's link colour with an underline.
						ds.setColor(ds.linkColor);
						ds.setUnderlineText(true);
					}
				};

				// INCLUSIVE_INCLUSIVE makes text inserted at either edge of the span join the
				// link.
				text.setSpan(clickableSpanLink, entitiy.getStart(),
						entitiy.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				break;
			}
		}

		return text;
	}

	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView date;
		TextView name;
		TextView text;
		ImageView userphoto;
	}

	/**
	 * Stored as the photo view's tag. url is the image the view is bound to, and to_download marks
	 * that the placeholder was just set for it.
	 */
	public class ImageTag {
		public String url;
		public boolean to_download;
	}

}
