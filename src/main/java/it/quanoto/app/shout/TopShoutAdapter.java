/*
 * Binds a list of ShoutResponse objects to rows of the top_shout_item layout. getView inflates a
 * row only when no recycled view is passed in, caches its child views in a ViewHolder stored as
 * the row's tag, and then on every bind fills in the rank, two counters, text, user name, a
 * placeholder avatar, an image indicator and a relative-age label computed by handleTime. The
 * avatar ImageView carries its own ImageTag recording the avatar URL and whether it still needs
 * downloading. setTop switches what the second counter shows.
 */
package it.quanoto.app.shout;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.Poll;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class TopShoutAdapter extends BaseAdapter {
    /**
     * Held by reference and not copied, so changes to the caller's list show up on the next
     * getCount or getView. A null list is tolerated only by getCount, which then reports 0.
     */
    private List<ShoutResponse> shouts;

    private Context mContext;

    /**
     * Chooses the second counter's content in getView; it is true from the constructor until
     * setTop changes it.
     */
    private boolean isTop;

    public TopShoutAdapter(Context c, List<ShoutResponse> s) {
        mContext = c;
        this.shouts = s;
        isTop = true;
    }
    
    public void setTop(boolean b){
    	this.isTop = b;
    }

    public int getCount() {
        return shouts == null ? 0 : shouts.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Stored as the avatar ImageView's tag, which is separate from the row's ViewHolder tag. url
     * is the address built in getView, and to_download is set true when getView puts the
     * placeholder in place.
     */
    public class ImageTag{
    	public String url;
    	public boolean to_download;
    }

    /**
     * Assumes shouts is non-null and that each item has a non-null Poll. getCount returns 0 for a
     * null list, so no row is requested in that case.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available. The layout is then inflated and
        // the child lookups are done once and cached, while recycled rows reuse the cached holder.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.top_shout_item, null);

            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.shoutTime);
            holder.name = (TextView) convertView.findViewById(R.id.shoutUserName);
            holder.text = (TextView) convertView.findViewById(R.id.shoutText);
      
            holder.userphoto = (ImageView) convertView.findViewById(R.id.shoutUserImage);

            holder.indicator = (ImageView) convertView.findViewById(R.id.imageIndicator);

            holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
            holder.voteCount = (TextView) convertView.findViewById(R.id.voteCount);
            holder.position = (TextView) convertView.findViewById(R.id.positionTV);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ShoutResponse shp = shouts.get(position);
        Poll poll = shp.getPoll();

        // Rank is 1-based: position 0 shows 1.
        holder.position.setText(Integer.toString(position+1));
        int voteCount = poll.getOk();
        holder.voteCount.setText(Integer.toString(voteCount));
        
        // Top mode shows getVote() minus the poll's ok count, so vote 10 and ok 7 shows 3.
        // Otherwise it shows the number of messages, counting a null array as 0.
        if(isTop){
        	holder.commentCount.setText(Integer.toString(shp.getVote() - voteCount));
        }
        else{
        	holder.commentCount.setText(Integer.toString(shp.getMessages() == null ? 0 : shp.getMessages().length));
        }

        holder.text.setText(shp.getDescription());

        if (shp.getUsername() != null) {
            holder.name.setText(shp.getUsername());
            holder.name.setVisibility(View.VISIBLE);            
        }
        else {
			// Anonymous shout: the name view is collapsed and a fixed anonymous avatar is shown.
			// Because the username is null, the tag logic below clears the avatar tag instead of
			// marking it for download.
			holder.name.setText("");
			holder.name.setVisibility(View.GONE);
			holder.userphoto.setImageResource(R.drawable.shout_anonimo_on);
        }
        
        //utente
    	holder.userphoto.setVisibility(View.VISIBLE);
    	
		// The avatar URL is the user-image base plus the user ID and .jpg. The base is read from
		// Constants.BASE_SERVER_URL at call time.
		String userImageURL = Constants.getUSER_IMAGE_BASE_URL() + shp.getUserID() + ".jpg";
		boolean download_needed = false;		
		
		BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.user_image);
		// Converts 32 dp and 1 dp to pixels for the rounded placeholder; at density 2.0 this gives
		// radius 64 and offset 2.
		int radius = (int) (32 * mContext.getResources().getDisplayMetrics().density);
		int off = (int) (1 * mContext.getResources().getDisplayMetrics().density);
		
		ImageTag tag = (ImageTag) holder.userphoto.getTag();
		// A download is needed when the view has no tag, holds a different URL (compared ignoring
		// case), or is still flagged to_download. This matters for recycled rows that last showed
		// another user.
		if(tag==null || !userImageURL.equalsIgnoreCase(tag.url) || tag.to_download){
			download_needed = true;
		}	
		
		//immagine segnaposto, da scaricare
		if (download_needed && shp.getUsername()!=null) {
			// The adapter only paints a rounded placeholder and records the URL in a fresh
			// ImageTag; no image is fetched here.
			holder.userphoto.setImageBitmap(Utils.getRoundedBitmap(drawable.getBitmap(), radius, off));
			tag = new ImageTag();
			tag.url = userImageURL;
			tag.to_download = true;
			holder.userphoto.setTag(tag);
			
		} else {
			// Otherwise the tag is cleared, so the next bind of this view sees a null tag and, for
			// a named user, takes the placeholder path again.
			holder.userphoto.setTag(null);				
		}	           				

        holder.date.setText(handleTime(shp.getDatetime()));

        //indicatore immagine
        if (shp.isIsshoutimage()) {
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else {
            holder.indicator.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Turns a timestamp string in DEFAULT_DATE_FORMAT into a coarse age label: a count of years,
     * months, days or hours, or the minutes string for recent or future posts. If parsing or any
     * later step throws, the stack trace is printed and the empty string is returned.
     */
    private String handleTime(String d1) {
        String res = "";

        try {
            SimpleDateFormat date_format = new SimpleDateFormat(Constants.DEFAULT_DATE_FORMAT);
            // The input is read as GMT and now is formatted in GMT too, so the string comparison
            // below compares like with like.
            date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = null;
            date = date_format.parse(d1);

            Calendar datePost = GregorianCalendar.getInstance();
            datePost.setTime(date);

            Date now = new Date();
            String d2 = date_format.format(now);

            // Plain string comparison works as a time comparison because the pattern is fixed
            // width, with fields running from year down to millisecond. A post later than now
            // yields the minutes label.
            int r = d1.compareTo(d2);
            if (r > 0) {
                res = mContext.getString(R.string.date_diff_minutes);
            }
            else {
                Calendar currentDate = Calendar.getInstance();
                // Counts calendar month boundaries, not elapsed time, and the +1 on each side
                // cancels out. A post on the 30th read on the 2nd of the next month gives
                // diffMonth 1, while diff is only 2 days.
                int diffMonth = (currentDate.get(Calendar.YEAR) * 12 + currentDate.get(Calendar.MONTH) + 1) - (datePost.get(Calendar.YEAR) * 12 + datePost.get(Calendar.MONTH) + 1);

                long diffMilli = currentDate.getTimeInMillis() - datePost.getTimeInMillis();
                // Whole days and hours elapsed, truncated by integer division: 47 hours gives diff
                // 1 and diffHour 47.
                long diff = diffMilli / (24 * 60 * 60 * 1000);
                long diffHour = diffMilli / (60 * 60 * 1000);

                // The order of these checks matters. Years come first: diffMonth 25 gives 25/12 =
                // 2 and the plural string. Next, a single month boundary crossed within 31 days is
                // shown as days or hours, so the month-end case above reads 2 days instead of 1
                // month.
                if (diffMonth > 11) {
                    String year = "";
                    year = year + (diffMonth / 12);
                    if ((diffMonth / 12) == 1) {
                        year = year + " " + mContext.getString(R.string.date_diff_year);
                    }
                    else {
                        year = year + " " + mContext.getString(R.string.date_diff_years);
                    }
                    res = year;
                }
                else if (diffMonth == 1 && diff < 31) {
                    String day = "";
                    // The month boundary was crossed on the same day, so the label falls back to
                    // hours.
                    if (diff == 0) {
                        day = day + Long.toString(diffHour);
                        if (diffHour == 1) {
                            day = day + " " + mContext.getString(R.string.date_diff_hour);
                        }
                        else {
                            day = day + " " + mContext.getString(R.string.date_diff_hours);
                        }
                    }
                    else {
                        day = day + Long.toString(diff);
                        if (diff == 1) {
                            day = day + " " + mContext.getString(R.string.date_diff_day);
                        }
                        else {
                            day = day + " " + mContext.getString(R.string.date_diff_days);
                        }
                    }
                    res = day;
                }
                else if (diffMonth > 0) {
                    String month = "";
                    month = month + diffMonth;
                    if (diffMonth == 1) {
                        month = month + " " + mContext.getString(R.string.date_diff_month);
                    }
                    else {
                        month = month + " " + mContext.getString(R.string.date_diff_months);
                    }
                    res = month;
                }
                else if (diff > 0) {
                    String day = "";
                    day = day + Long.toString(diff);
                    if (diff == 1) {
                        day = day + " " + mContext.getString(R.string.date_diff_day);
                    }
                    else {
                        day = day + " " + mContext.getString(R.string.date_diff_days);
                    }
                    res = day;
                }
                else if (diffHour > 0) {
                    String hour = "";
                    hour = hour + Long.toString(diffHour);
                    if (diffHour == 1) {
                        hour = hour + " " + mContext.getString(R.string.date_diff_hour);
                    }
                    else {
                        hour = hour + " " + mContext.getString(R.string.date_diff_hours);
                    }
                    res = hour;
                }
                else {
                    res = mContext.getString(R.string.date_diff_minutes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    static class ViewHolder {
        TextView date;
        TextView name;
        TextView text;
        ImageView userphoto;
        ImageView indicator;
        TextView commentCount;
        TextView voteCount;
        TextView position;
    }
}
