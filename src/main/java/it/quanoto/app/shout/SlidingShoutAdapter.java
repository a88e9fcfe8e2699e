/*
 * Binds a list of ShoutResponse items to ListView rows, reusing each inflated row through a
 * ViewHolder kept in the row's tag. getView fills in the author block, a live indicator worked out
 * from the shout's datetime plus duration, the optional photo, and the vote and comment counts. It
 * also wires taps that open the user profile or the shout detail screen. Image views only get
 * placeholders, and the image URL is left in the view's tag; for user photos that tag also carries
 * a to_download flag. Selection is a SparseArray keyed by position that only changes row
 * backgrounds, and updateList swaps the whole backing list.
 */
package it.quanoto.app.shout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.Poll;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.friends.UserProfileActivity;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SlidingShoutAdapter extends BaseAdapter {

    /**
     * Caches a row's child views, found once when the row is inflated, so recycled rows skip
     * findViewById; the holder is stored as the row's tag.
     */
    static class ViewHolder {
        TextView name;
        TextView live;
        TextView text;
        TextView voteCount;
        TextView commentCount;
        TextView voteDownCount;
        ImageView userphoto;
        View actionLayout;
        ImageView shoutphoto;
        View userInfo;

    }

    /**
     * Tag put on the user photo view: url is the profile image address built from the user ID, and
     * to_download is set to true whenever the placeholder has just been drawn for that URL.
     */
    public class ImageTag {
        public String url;
        public boolean to_download;
    }

    private Context mContext;
    private Location mLocation;
    private List<ShoutResponse> shouts;
    /**
     * Selected positions, stored with the position as both key and value; a non-null entry for a
     * position paints that row with the shout background colour instead of white.
     */
    private SparseArray<Integer> selectedPosition;

    public SlidingShoutAdapter(Context c, List<ShoutResponse> shouts, Location loc) {
        this.mContext = c;
        this.mLocation = loc;
        this.shouts = shouts;
        selectedPosition = new SparseArray<Integer>();
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return shouts == null ? 0 : shouts.size();
    }

    public Object getItem(int position) {
        return shouts != null ? shouts.get(position) : null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row: inflate one and look up its children
        // once; otherwise reuse the holder saved in its tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false leaves the inflated row detached, because the ListView attaches it
            // itself.
            convertView = vi.inflate(R.layout.new_shout_item, parent, false);

            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.shoutUserName);
            holder.text = (TextView) convertView.findViewById(R.id.shoutText);
            holder.live = (TextView) convertView.findViewById(R.id.liveText);
            holder.shoutphoto = (ImageView) convertView.findViewById(R.id.shoutFoto);
            holder.userphoto = (ImageView) convertView.findViewById(R.id.shoutUserImage);
            holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
            holder.voteCount = (TextView) convertView.findViewById(R.id.voteCount);
            holder.voteDownCount = (TextView) convertView.findViewById(R.id.voteDownCount);
            holder.actionLayout = convertView.findViewById(R.id.actionLayout);
            holder.userInfo = convertView.findViewById(R.id.userInfo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The poll must be non-null here: ok is shown as the up-vote count and ko as the down-vote
        // count.
        final ShoutResponse item = shouts.get(position);
        Poll poll = item.getPoll();
        int voteCount = 0;
        int countDownPoll = poll.getKo();

        voteCount = poll.getOk();
        holder.text.setText(item.getDescription());

        // A null username marks an anonymous shout, which the else branch shows with a fixed icon
        // and no profile tap.
        if (item.getUsername() != null) {
            holder.name.setText(item.getUsername());
            holder.name.setVisibility(View.VISIBLE);
            // Profile picture URL is the base URL, the user ID and ".jpg"; user 42 gives base +
            // "42.jpg".
            String dpUrl = Constants.getUSER_IMAGE_BASE_URL() + item.getUserID() + ".jpg";
            BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(
                    R.drawable.user_image);
            // A 30 dp radius and a 1 dp offset converted to pixels; at density 2.0 these become 60
            // and 2.
            int radius = (int) (30 * mContext.getResources().getDisplayMetrics().density);
            int diff = (int) (1 * mContext.getResources().getDisplayMetrics().density);
            // Handle old values
            ImageTag img = (ImageTag) holder.userphoto.getTag();
            // The placeholder is redrawn and the tag renewed when the view has no tag, holds
            // another URL, or is still marked to_download. Only a view whose tag already has this
            // URL with to_download false keeps its current image, and then its tag is cleared to
            // null.
            if ((img == null || !dpUrl.equalsIgnoreCase(img.url) || img.to_download)
                    && item.getUsername() != null) {
                holder.userphoto.setImageBitmap(Utils.getRoundedBitmap(
                        bd.getBitmap(), radius, diff));
                ImageTag tag = new ImageTag();
                tag.url = dpUrl;
                tag.to_download = true;
                holder.userphoto.setTag(tag);
            } else {
                holder.userphoto.setTag(null);
            }
            // Tapping the author block opens the profile screen, with the user's name and ID
            // passed as extras.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, UserProfileActivity.class);
                    intent.putExtra("name", item.getUsername());
                    intent.putExtra("id", item.getUserID());
                    mContext.startActivity(intent);
                }
            };
            holder.userInfo.setOnClickListener(listener);
        } else {
            holder.name.setText(R.string.anonymous_simple_txt);
            // Resetting the icon, tag and listener clears any state a recycled row may still hold
            // from a named shout.
            holder.userphoto.setImageResource(R.drawable.shout_anonimo_on);
            holder.userphoto.setTag(null);
            holder.userInfo.setOnClickListener(null);
        }

        // Minutes of life left; this stays 0 if parsing fails, so the alive flag decides.
        int time = 0;
        try {
            // The datetime must match a UTC pattern with milliseconds and a literal Z; pinning the
            // formatter to GMT makes the parsed instant correct whatever the device time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date past = formatter.parse(item.getDatetime());
            Date now = new Date();
            // Remaining minutes = (duration in ms + post time - now) / 60000, truncated toward
            // zero. For duration 30 posted 10 minutes ago: (1,800,000 - 600,000) / 60,000 = 20.
            time = (int) ((item.getDuration() * 60 * 1000 + past.getTime() - now.getTime()) / (long) (1000 * 60));

            // Truncation turns anything within a minute on either side of expiry into 0, for
            // example -30 s gives 0. That 0 becomes 1, so such a shout still shows as live.
            if (time == 0) {
                // give at least a minute to vote the shout
                time = time + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The row is live while minutes remain; an expired or unparsable shout falls back to
        // isAlive.
        if (time > 0) {
            holder.live.setVisibility(View.VISIBLE);
        } else {
            // fall back to the alive flag
            if (item.isAlive()) {
                holder.live.setVisibility(View.VISIBLE);
            } else {
                holder.live.setVisibility(View.GONE);
            }
        }

        // Photo shouts show bare numbers next to the picture, while text shouts add the localized
        // label after each count.
        if (item.isIsshoutimage()) {
            holder.shoutphoto.setVisibility(View.VISIBLE);
            String imgUrl = Constants.getSHOUT_IMAGE_BASE_URL() + item.get_id() + ".jpg";
            // The placeholder is reset only when the tag holds a different URL, so a recycled view
            // already showing this shout keeps its image.
            if (holder.shoutphoto.getTag() == null || !holder.shoutphoto.getTag().equals(imgUrl)) {
                holder.shoutphoto.setTag(imgUrl);
                holder.shoutphoto.setImageResource(R.drawable.foto_placeholder);
            }
            holder.voteCount.setText(Integer.toString(voteCount));
            holder.voteDownCount.setText(Integer.toString(countDownPoll));
            holder.commentCount.setText(Integer.toString(item.getNmessages()));
        } else {
            holder.shoutphoto.setVisibility(View.GONE);
            // Clearing the tag means a later photo shout bound to this view always redraws its
            // placeholder.
            holder.shoutphoto.setTag(null);
            holder.voteCount.setText(String.format(Locale.getDefault(), "%d %s", voteCount, mContext.getString(R.string.boost_txt)));
            holder.voteDownCount.setText(String.format(Locale.getDefault(), "%d %s", countDownPoll, mContext.getString(R.string.shut_up_txt)));
            holder.commentCount.setText(String.format(Locale.getDefault(), "%d %s", item.getNmessages(), mContext.getString(R.string.comments_item_txt)));
        }

        // The action area opens the detail screen with a one-element list holding this shout, plus
        // coordinates when a location is known. The result returns to the hosting Activity with
        // request code 0, and mContext must be an Activity for the cast to work.
        holder.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ShoutResponse> list = new ArrayList<ShoutResponse>();
                list.add(item);
                Intent i = new Intent(mContext, ShoutDetailActivity.class);
                i.putExtra("shout_list_extra", (Serializable) list);
                if (mLocation != null) {
                    i.putExtra("lat", mLocation.getLatitude());
                    i.putExtra("lon", mLocation.getLongitude());
                }
                ((Activity) mContext).startActivityForResult(i, 0);
            }
        });

        // A tap on the photo starts the same detail launch as the action area.
        holder.shoutphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ShoutResponse> list = new ArrayList<ShoutResponse>();
                list.add(item);
                Intent i = new Intent(mContext, ShoutDetailActivity.class);
                i.putExtra("shout_list_extra", (Serializable) list);
                if (mLocation != null) {
                    i.putExtra("lat", mLocation.getLatitude());
                    i.putExtra("lon", mLocation.getLongitude());
                }
                ((Activity) mContext).startActivityForResult(i, 0);
            }
        });

        // The background is set on every bind, so a recycled row never keeps a selection colour
        // that no longer applies to its position.
        if (selectedPosition.get(position) == null) {
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.shout_color_bg));
        }

        return convertView;
    }

    /**
     * Builds a relative age label from a UTC timestamp string, choosing the largest non-zero unit;
     * it returns an empty string if parsing fails.
     */
    private String handleTime(String date) {
        // Build a relative "time ago" label
        String timeStr = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date past = formatter.parse(date);
            Calendar datePost = GregorianCalendar.getInstance();
            datePost.setTime(past);

            String dataNow = formatter.format(new Date());

            // The raw string is compared with now, formatted in the same pattern. This orders them
            // by time because every field is fixed-width and the largest unit comes first. A
            // timestamp in the future gets the minutes label.
            int result = date.compareTo(dataNow);

            if (result > 0) {
                timeStr = mContext.getString(R.string.date_diff_minutes);
            } else {
                Calendar calendario = Calendar.getInstance();
                // Months are counted as year*12 + month, so differences cross year boundaries:
                // January of one year and December of the year before differ by 1.
                int mesNow = calendario.get(Calendar.YEAR) * 12 + calendario.get(Calendar.MONTH) + 1;

                int mesPost = datePost.get(Calendar.YEAR) * 12 + datePost.get(Calendar.MONTH) + 1;
                int diffMonth = mesNow - mesPost;
                // Days and hours elapsed, both truncated; 50 hours gives 2 days and 50 hours.
                long diffInDays = (calendario.getTimeInMillis() - datePost.getTimeInMillis()) / (1000 * 60 * 60 * 24);
                long diffInHours = (calendario.getTimeInMillis() - datePost.getTimeInMillis()) / (1000 * 60 * 60);

                // Twelve or more calendar months are shown in years, so 25 months gives 2 years.
                if (diffMonth > 11) {
                    timeStr = (diffMonth / 12) + (((diffMonth / 12) == 1) ? (" " + mContext.getString(R.string.date_diff_year)) : (" " + mContext.getString(R.string.date_diff_years)));
                } else {
                    // Dates one calendar month apart but less than 31 days apart, such as the 30th
                    // and the 2nd, are shown in days, or in hours when under a day.
                    if (diffMonth == 1 && diffInDays < 31) {
                        timeStr = (diffInDays == 0) ? Long.toString(diffInHours) + ((diffInHours == 1) ? (" " + mContext.getString(R.string.date_diff_hour)) : (" " + mContext.getString(R.string.date_diff_hours))) : (Long.toString(diffInDays) + ((diffInDays == 1) ? (" " + mContext.getString(R.string.date_diff_day)) : (" " + mContext.getString(R.string.date_diff_days))));
                    } else {
                        // Otherwise the label uses months, then days, then hours, and finally the
                        // minutes label.
                        if (diffMonth > 0) {
                            timeStr = diffMonth + ((diffMonth == 1) ? (" " + mContext.getString(R.string.date_diff_month)) : (" " + mContext.getString(R.string.date_diff_months)));
                        } else {
                            if (diffInDays > 0) {
                                timeStr = (Long.toString(diffInDays) + ((diffInDays == 1) ? (" " + mContext.getString(R.string.date_diff_day)) : (" " + mContext.getString(R.string.date_diff_days))));
                            } else {
                                if (diffInHours > 0) {
                                    timeStr = (Long.toString(diffInHours) + ((diffInHours == 1) ? (" " + mContext.getString(R.string.date_diff_hour)) : (" " + mContext.getString(R.string.date_diff_hours))));
                                } else {
                                    timeStr = mContext.getString(R.string.date_diff_minutes);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    /**
     * Linear search by shout id that returns the first matching index or -1. The list must be set
     * and every id checked must be non-null.
     */
    public int getShoutPosition(String mShoutId) {
        for (int i = 0; i < shouts.size(); i++) {
            ShoutResponse sr = shouts.get(i);
            if (sr.get_id().equals(mShoutId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Remove the currently selected position
     */
    public void removeSelection() {
        // Clears every selection and redraws, so selected backgrounds go back to white.
        this.selectedPosition.clear();
        this.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        // Returns the smallest selected position, because SparseArray keeps its keys sorted and
        // each value equals its key, or -1 when nothing is selected.
        return selectedPosition.size() == 0 ? -1 : selectedPosition.valueAt(0);
    }

    /**
     * Add a position to the selected positions
     */
    public void setSelectedPosition(int position, boolean clear) {
        // With clear set to true this becomes a single selection, and false adds to the existing
        // ones. Nothing is redrawn here, so the background changes only at the next bind.
        if (clear) {
            this.selectedPosition.clear();
        }
        this.selectedPosition.put(position, position);
    }

    public void updateList(List<ShoutResponse> la) {
        // Replaces the list reference; selections stay keyed by position and are not mapped to the
        // new list.
        this.shouts = la;
        this.notifyDataSetChanged();
    }

    public List<ShoutResponse> getItems() {
        // A new empty list is returned when none is set, so changes made to it never reach the
        // adapter.
        return shouts != null ? shouts : new ArrayList<ShoutResponse>();
    }
}
