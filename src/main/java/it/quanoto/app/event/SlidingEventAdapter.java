/*
 * Binds a list of events to list rows. Each row shows the title, description and address, a
 * placeholder picture keyed by a URL tag, and a "live" label when the current time lies between
 * the event's UTC start and end. Tapping the picture opens EventDetailActivity with a one-element
 * PlaceEvents and, when known, the latest location. Row selection is kept in a SparseArray keyed
 * by position: setSelectedPosition marks rows, removeSelection clears them, and getView paints the
 * marked rows. updateList swaps the whole list and redraws.
 */
package it.quanoto.app.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SlidingEventAdapter extends BaseAdapter {
	/**
	 * Both key and value are the row position, and size 0 means nothing is selected.
	 */
	private SparseArray<Integer> selectedPosition;
	private List<Event> events;
	/**
	 * The click listener reads this field when it fires, not when the row is bound, so
	 * updateLocation also affects rows already on screen.
	 */
	private Location mLocation;
	private Context mContext;

	public SlidingEventAdapter(Context context, List<Event> originalList,
			Location mLocation) {
		mContext = context;
		events = originalList;
		this.mLocation = mLocation;
		selectedPosition = new SparseArray<Integer>();
	}

	public void updateLocation(Location mLoc) {
		mLocation = mLoc;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return events == null ? 0 : events.size();
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Each row view is inflated once and its child views are cached in a ViewHolder stored as
		// the tag, so recycled rows skip the findViewById calls.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sliding_event_item, parent,
					false);
			holder = new ViewHolder();
			holder.descr = (TextView) convertView.findViewById(R.id.eventDescr);
			holder.image = (ImageView) convertView.findViewById(R.id.eventFoto);
			holder.live = (TextView) convertView.findViewById(R.id.liveText);
			holder.title = (TextView) convertView
					.findViewById(R.id.eventTitle);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Event curr = events.get(position);
		// The label is hidden before the dates are parsed, so a recycled row whose parse fails
		// cannot keep a previous event's "live" state.
		holder.live.setVisibility(View.GONE);

		holder.title.setText(curr.getTitle());
		holder.descr.setText(curr.getDescription());
		if (curr.getLogo() != null) {
			// The tag is the base URL, then the id, then "/" and the logo name. The placeholder is
			// set only when this tag differs from the view's current one, so rebinding the same
			// event leaves the view's image alone.
			String tag = Constants.getEVENT_IMAGE_BASE_URL() + curr.get_id()
					+ "/" + curr.getLogo();
			if (holder.image.getTag() == null
					|| !holder.image.getTag().equals(tag)) {
				holder.image.setTag(tag);
				holder.image.setImageResource(R.drawable.foto_placeholder);
			}
		} else {
			// Clearing the tag makes the next event with a logo always count as a new image; a
			// recycled row drops the previous event's picture.
			holder.image.setTag(null);
			holder.image.setImageResource(R.drawable.foto_placeholder);
		}

		holder.address.setText(curr.getAddress());

		// The pattern expects a literal T between date and time, milliseconds, and a literal Z at
		// the end.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		// The server's times are UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date dateStart = sdf.parse(curr.getStartDate());
			Date dateEnd = sdf.parse(curr.getEndDate());
			// The test is strict on both ends, so exactly at the start or end time the event is
			// not live.
			long now = System.currentTimeMillis();
			if ((now > dateStart.getTime()) && (now < dateEnd.getTime()))
				holder.live.setVisibility(View.VISIBLE);
			else
				holder.live.setVisibility(View.GONE);
		} catch (Exception e) {
			// Any parse failure leaves the label hidden, as set above, and only prints the stack
			// trace.
			e.printStackTrace();
		}

		// A new listener is made on each bind and captures curr, so a tap opens the event bound to
		// the row at that moment.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaceEvents pe = new PlaceEvents();
				List<Event> list = new ArrayList<Event>();
				list.add(curr);
				pe.setListEvents(list);
				// The request code is 0, and mContext must be an Activity because the listener
				// casts it to start the detail screen.
				Intent detailIntent = new Intent(mContext,
						EventDetailActivity.class);
				detailIntent.putExtra("shout_list_extra", pe);
				if (mLocation != null) {
					detailIntent.putExtra("lat", mLocation.getLatitude());
					detailIntent.putExtra("lon", mLocation.getLongitude());
				}
				((Activity) mContext).startActivityForResult(detailIntent, 0);
			}
		});

		// Selection is tied to positions, not events, so after updateList the same index stays
		// highlighted unless removeSelection is called.
		if (selectedPosition.get(position) == null)
			convertView.setBackgroundColor(Color.WHITE);
		else
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.event_color_bg));
		return convertView;
	}

	/**
	 * Holds a row's child views and is stored as the row's tag.
	 */
	static class ViewHolder {
		TextView descr;
		ImageView image;
		TextView live;
		TextView title;
		TextView address;
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	/**
	 * Stores the given list itself and keeps any current selection.
	 */
	public void updateList(List<Event> updatedList) {
		events = updatedList;
		notifyDataSetChanged();

	}

	public void removeSelection() {
		selectedPosition.clear();
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		// valueAt(0) is the entry with the smallest key, so with several marked rows the lowest
		// position is returned. It returns -1 when nothing is selected.
		return selectedPosition.size() == 0 ? -1 : selectedPosition.valueAt(0);
	}

	/**
	 * With clear false the position is added to the existing selection. With clear true it becomes
	 * the only one. Nothing is redrawn here.
	 */
	public void setSelectedPosition(int position, boolean clear) {
		if (clear)
			selectedPosition.clear();
		selectedPosition.put(position, position);
	}

	/**
	 * Linear search that returns the first index whose id matches, or -1 if none does.
	 */
	public int getEventPosition(String eventId) {
		for (int i = 0; i < events.size(); i++) {
			Event s = events.get(i);
			if (s.get_id().equals(eventId)) {
				return i;
			}
		}
		return -1;
	}
}
