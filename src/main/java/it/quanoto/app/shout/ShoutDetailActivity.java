/*
 * Shows one shout in detail and lets the user vote on it, share it, report it, edit it or delete
 * it. onCreate reads an optional location and a serialized shout list from the launching intent.
 * handleShout then fills an inflated header with the shout's text, remaining minutes, start time,
 * distance, vote counts, author and image, and hands the header to the comment layout. Votes,
 * edits and deletes post JSON bodies through the Volley queue. On success they set
 * MODIFIED_SHOUT_RESULT with an intent carrying an "index" code, the shout id and whether the
 * shout had expired, so the calling screen can update its list. The share menu and the response
 * callbacks read currShout, finalValidity, isExpired, time and balloon, which handleShout assigns,
 * so they rely on handleShout having run first.
 */
package it.quanoto.app.shout;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.NotificationInfo;
import it.quanoto.app.beans.Poll;
import it.quanoto.app.beans.PollRequest;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.beans.UpdateShout;
import it.quanoto.app.friends.UserProfileActivity;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ShoutDetailActivity extends AppCompatActivity {

    /**
     * Result code passed to setResult by sendUpdate, sendDelete and addPoll. The "index" extra in
     * the result intent tells the caller what changed: the vote button index (0 boost, 1 shut up),
     * 3 for an edit and 4 for a delete.
     */
    public static final int MODIFIED_SHOUT_RESULT = 333;
    /**
     * Key of the boolean extra that carries isExpired in every result intent, so the caller knows
     * whether the shout counted as expired when it was changed.
     */
    public static final String IS_OLD_SHOUT_EXTRA = "is_old_shout";
    /**
     * Key of the launching intent's extra, which must hold a Serializable List of ShoutResponse;
     * only its first element is displayed.
     */
    public static final String SHOUT_LIST_EXTRA = "shout_list_extra";

    Toolbar toolbar;
    /**
     * Balloon image in the header; addPoll fades it in and then out after a successful boost of a
     * live shout.
     */
    private ImageView balloon;
    /**
     * Remaining-time label in the header; handleShout writes it first and addPoll rewrites it when
     * a boost extends the shout.
     */
    private TextView time;
    /**
     * Shout currently shown, assigned in handleShout. The share menu, the user click listener and
     * addPoll read it, and sendUpdate changes its description in place after a successful edit.
     */
    private ShoutResponse currShout;
    /**
     * Minutes left as computed in handleShout; addPoll adds 30 to it for each successful boost of
     * a live shout and redraws the time label from it.
     */
    private int finalValidity;
    /**
     * True when handleShout computed zero or fewer minutes left, which also happens when the date
     * could not be parsed because validity then stays 0.
     */
    private boolean isExpired;
    /**
     * Stays null unless the launching intent supplied a non-zero latitude or longitude; when null,
     * the header shows the "location not available" text instead of a distance.
     */
    private Location mLocation;
    /**
     * Progress dialog shown while an edit or delete request runs. Both request types share this
     * field, so starting a second request replaces the reference to the first dialog.
     */
    private ProgressDialog progress;
    /**
     * Request queue for every network call of this screen, created in onCreate and stopped and
     * cleared in onDestroy.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shout_detail_activity);

        DemoApplication application = (DemoApplication) getApplication();
        // App Analytics
        Tracker mTracker = application.getDefaultTracker();
        // Reports a screen view to Google Analytics under a fixed screen name each time the
        // activity is created.
        mTracker.setScreenName("Dettaglio SHOUT");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar becomes the action bar, and its title is blanked so only the header content
        // identifies the shout.
        setSupportActionBar(toolbar);
        setTitle("");

        // Enabling the up arrow makes presses arrive as android.R.id.home, which
        // onOptionsItemSelected answers with finish().
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ImageView closeShouts = (ImageView) findViewById(R.id.closeShouts);
        // The close button is hidden, but it still gets its listener: when clicked it plays the
        // cover animation from Utils and only then finishes.
        closeShouts.setVisibility(View.GONE);
        closeShouts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AnimatorSet set = Utils.getCoverAnimation(v);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Finishing from onAnimationEnd instead of right after start lets the
                        // cover animation play out before the screen closes.
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                });
                set.start();
            }
        });

        // Both extras default to 0, and a pair of zeros is read as "no location", so a position of
        // exactly 0,0 is treated as missing as well.
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lon = getIntent().getDoubleExtra("lon", 0);
        if (lat != 0 || lon != 0) {
            // The provider name is left empty because this Location only serves as the origin for
            // distanceTo in handleShout.
            mLocation = new Location("");
            mLocation.setLatitude(lat);
            mLocation.setLongitude(lon);
        }

        List<ShoutResponse> list;
        // Unchecked cast: the extra must have been stored as a serializable List of ShoutResponse,
        // or a ClassCastException follows.
        list = (List<ShoutResponse>) getIntent().getSerializableExtra(SHOUT_LIST_EXTRA);
        // Without the extra no header is built, and currShout, time and balloon stay null.
        if (list != null) {
            handlePlaceShout(list);
        }

        // The queue is created after the header is built; that order works because requests only
        // start from click handlers, which fire after onCreate returns.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /*
     * Creates Main Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the detail menu, which includes the share item handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch does its work and then still falls through to the superclass, whose return
        // value is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.shareId) {
            // The shared text is "name:description @demoshoutapp", with the anonymous label used
            // as the name when the shout has no username. For example, user "ann" with description
            // "hi" yields "ann:hi @demoshoutapp".
            String description;
            if (currShout.getUsername() == null)
                description = getString(R.string.anonymous_simple_txt);
            else
                description = currShout.getUsername();
            description += ":" + currShout.getDescription() + " @demoshoutapp";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            // Image shouts also attach the local file that ImageManager maps to the image URL,
            // which is built from the base URL, the shout id and ".jpg". The wildcard type lets
            // apps that accept either text or images receive it.
            if (currShout.isIsshoutimage()) {
                String imageUrl = Constants.getSHOUT_IMAGE_BASE_URL() + currShout.get_id() + ".jpg";
                String path = ImageManager.getInstance(getApplicationContext()).getPathFromUrl(imageUrl);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                sendIntent.setType("*/*");
            } else {
                sendIntent.setType("text/plain");
            }
            startActivity(Intent.createChooser(sendIntent, getString(R.string.detail_menu_share)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the boost and shut-up buttons. The button's tag holds the ShoutResponse that
     * handleShout stored. The button is disabled at once so repeated taps cannot queue more votes;
     * addPoll's callbacks enable it again.
     */
    private View.OnClickListener pollClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.setEnabled(false);
            AnimatorSet set = Utils.getCoverAnimation(v);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Exactly one of ok, ko and bah becomes 1, depending on which button was
                    // pressed. Only ok and ko set a toast message and send an analytics event; a
                    // bah vote sends the request silently.
                    ShoutResponse data = (ShoutResponse) v.getTag();
                    String shoutId = data.get_id();
                    int ok = 0, ko = 0, bah = 0, messageId = 0;
                    DemoApplication application = (DemoApplication) getApplication();
                    Tracker mTracker = application.getDefaultTracker();
                    if (v.getId() == R.id.okBtn) {
                        ok++;
                        messageId = R.string.poll_boost_loading;
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Azione").setAction("Boost").build());
                    } else if (v.getId() == R.id.koBtn) {
                        ko++;
                        messageId = R.string.poll_shutup_loading;
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Azione").setAction("Shut up").build());
                    } else if (v.getId() == R.id.bahBtn) {
                        bah++;
                    }
                    // The toast appears right after the request is queued, before the server has
                    // answered.
                    pollShout(ok, ko, bah, shoutId, data);
                    if (messageId > 0)
                        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
            set.start();
        }
    };

    /**
     * Opens the author's profile, passing the username and user id of currShout. handleShout only
     * attaches this listener when the shout has a username.
     */
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("name", currShout.getUsername());
            intent.putExtra("id", currShout.getUserID());
            startActivity(intent);
        }
    };

    /**
     * Always shows the first shout with index 0 of total 1, which makes handleShout hide both
     * arrows. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    protected void handlePlaceShout(List<ShoutResponse> shouts) {
        final int currentIndex = 0;
        final int total = 1;
        ShoutResponse shout = shouts.get(currentIndex);

        handleShout(shout, currentIndex, total);
    }

    /**
     * Builds the detail header for one shout and wires every action on it. index and total only
     * decide whether the left and right arrows are visible, and both arrows have empty click
     * handlers.
     */
    protected void handleShout(final ShoutResponse data, final int index, final int total) {
        // Image shouts get a transparent toolbar so the image shows behind it; text shouts use the
        // shout colour resource.
        if (data.isIsshoutimage()) {
            toolbar.setBackgroundColor(Color.TRANSPARENT); // Set toolbar color as Transparent

        } else {
            int color = getResources().getColor(R.color.shout_color); // Set toolbar color as shout color
            toolbar.setBackgroundColor(color);
        }
        // Assigned before the listeners below are created, because they and the later callbacks
        // read currShout.
        currShout = data;

        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        // Opening a shout marks its saved notification entry as inactive in shared preferences.
        ShoutDetailActivity.controlNotification(data.get_id(), prefs);

        // The header is inflated without a parent and is handed to the comment layout through init
        // further down.
        View view = getLayoutInflater().inflate(R.layout.top_shout_detail, null, false);
        // Screen density converts dp to pixels. For example, 60 dp at density 3.0 is 180 px.
        final float scale = getResources().getDisplayMetrics().density;
        TextView descr = ((TextView) view.findViewById(R.id.descr));

        descr.setText(data.getDescription());
        // Longer text gets smaller type: over 60 characters 12sp, 31 to 60 characters 14sp, and 30
        // or fewer keep the layout's size. A 45-character description therefore shows at 14sp.
        if (data.getDescription().length() > 60) {
            descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (data.getDescription().length() > 30) {
            descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        ImageView leftArrow = (ImageView) view.findViewById(R.id.left_arrow);
        ImageView rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
        balloon = (ImageView) view.findViewById(R.id.balloon);
        if (index == 0)
            leftArrow.setVisibility(View.GONE);
        else
            leftArrow.setVisibility(View.VISIBLE);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (index == total - 1)
            rightArrow.setVisibility(View.GONE);
        else
            rightArrow.setVisibility(View.VISIBLE);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        time = ((TextView) view.findViewById(R.id.textTime));
        int validity = 0;
        try {
            // Dates arrive as UTC timestamps with a literal Z, so the parser is set to GMT to read
            // them as UTC rather than device time.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            sf.setTimeZone(TimeZone.getTimeZone("GMT"));
            long startTime = sf.parse(data.getDatetime()).getTime();
            long nowTime = System.currentTimeMillis();
            // Minutes left equal start plus duration minus now, divided by 60000 with truncation
            // toward zero. Start 10:00 with duration 90 and now 10:45 gives 45. Any result within
            // one minute either side of the end truncates to 0 and is raised to 1, so a shout that
            // ended less than a minute ago still shows as live with 1 minute.
            validity = (int) ((startTime + data.getDuration() * 60000 - nowTime) / 60000);
            if (validity == 0) {
                validity++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept in a field so addPoll can extend it after a boost.
        finalValidity = validity;

        if (validity > 0) {
            isExpired = false;
            // Under an hour only minutes are shown. Otherwise hours come first, then the remainder
            // through the validity string, so 135 minutes shows "2 h " followed by the string for
            // 15.
            if (validity / 60 == 0) {
                time.setText(getString(R.string.shout_validity, validity));
            } else {
                time.setText(Integer.toString(validity / 60) + " h " + getString(R.string.shout_validity, validity % 60));
            }
        } else {
            // Expired shouts show the expired text and hide the live label.
            isExpired = true;
            time.setText(R.string.shout_expired);
            view.findViewById(R.id.liveText).setVisibility(View.GONE);
        }

        TextView startTime = ((TextView) view.findViewById(R.id.textStartTime));
        // handleTime returns only the clock time for today's shouts and the weekday and date
        // otherwise.
        startTime.setText(handleTime(data.getDatetime()));
        TextView distance = (TextView) view.findViewById(R.id.distance);
        // Distances under 1000 m show whole metres; longer ones show whole kilometres with the
        // rest truncated, so 2750 m reads "2 km".
        if (mLocation == null) {
            distance.setText(R.string.location_not_available);
        } else {
            // The provider name does not affect distanceTo; only the shout's coordinates from
            // getLoc are used.
            Location newLocation = new Location("test");
            newLocation.setLatitude(data.getLoc().getLat());
            newLocation.setLongitude(data.getLoc().getLng());
            float dist = mLocation.distanceTo(newLocation);
            if (dist < 1000) {
                distance.setText(String.format(Locale.getDefault(), "%d m", (int) dist));
            } else {
                distance.setText(String.format(Locale.getDefault(), "%d km", ((int) dist) / 1000));
            }
        }
        Button iv1 = (Button) view.findViewById(R.id.okBtn);
        Button iv2 = (Button) view.findViewById(R.id.koBtn);
        // A shout without a poll shows zero for both counts.
        Poll poll = data.getPoll();
        if (poll == null) {
            iv1.setText(String.format(Locale.getDefault(), "0 %s", getString(R.string.boost_txt)));
            iv2.setText(String.format(Locale.getDefault(), "0 %s", getString(R.string.shut_up_txt)));
        } else {
            iv1.setText(String.format(Locale.getDefault(), "%d %s", poll.getOk(), getString(R.string.boost_txt)));
            iv2.setText(String.format(Locale.getDefault(), "%d %s", poll.getKo(), getString(R.string.shut_up_txt)));
        }
        // pollClick reads the shout back from the tag, so both buttons carry the same data object.
        iv1.setTag(data);
        iv1.setOnClickListener(pollClick);
        iv2.setTag(data);
        iv2.setOnClickListener(pollClick);

        // The comment layout comes from the activity's own layout rather than from the header.
        // init receives the shout id and the header view.
        final ShoutCommentLayout comment_layout = (ShoutCommentLayout) findViewById(R.id.commentLayout);
        comment_layout.init(this, data.get_id(), view);
        final ImageView shoutImage = (ImageView) view.findViewById(R.id.shoutImage);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shoutImage.getLayoutParams();
        // Image shouts get an image as wide as the screen and 60 dp less tall. For example, a 1080
        // px wide screen at density 3 gives 1080 by 900 px.
        if (data.isIsshoutimage()) {

            shoutImage.setVisibility(View.VISIBLE);

            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = getResources().getDisplayMetrics().widthPixels - (int) (60 * scale);
            shoutImage.setLayoutParams(params);
            final String url = Constants.getSHOUT_IMAGE_BASE_URL() + data.get_id() + ".jpg";
            // The image is requested now and again each time the comment layout reports that
            // loading has finished.
            getShoutImage(url, shoutImage);
            shoutImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ShoutImageActivity.class);
                    intent.putExtra("url_extra", Constants.getSHOUT_IMAGE_BASE_URL() + data.get_id() + ".jpg");
                    startActivity(intent);
                }
            });
            comment_layout.setCommentListener(new ShoutCommentLayout.CommentListener() {
                @Override
                public void onLoadFinished() {
                    getShoutImage(url, shoutImage);
                }
            });

        } else {
            // Text shouts keep the image view INVISIBLE rather than GONE, with its height set to
            // the theme's action bar size, so it still takes up a strip that tall in the header.
            // The description is also left-aligned.
            int toolbarHeight = 0;
            final TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            toolbarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
            shoutImage.setVisibility(View.INVISIBLE);
            descr.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            view.findViewById(R.id.menuLayout);

            params.height = toolbarHeight;
            shoutImage.setLayoutParams(params);
        }
        // The avatar first shows the default user drawable rounded to 40 dp. It is replaced by the
        // network image only when the shout has both a user id and a username, and by the
        // anonymous icon otherwise.
        final ImageView user = (ImageView) view.findViewById(R.id.shoutUserImage);

        BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);
        final int width = (int) (40 * scale);

        user.setImageBitmap(Utils.getRoundedBitmap(d.getBitmap(), width, 0));

        if (data.getUserID() != null && data.getUsername() != null) {
            ImageManager.getInstance(getApplicationContext()).getBitmap(Constants.getUSER_IMAGE_BASE_URL() + data.getUserID() + ".jpg", true, new ImageManager.ImageListener() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // The download may finish after the activity is closing, so the bitmap is only
                    // applied while it is not finishing.
                    if (!isFinishing())
                        user.setImageBitmap(Utils.getRoundedBitmap(bitmap, width, 0));
                }

                @Override
                public void onError() {
                }
            });
        } else {
            user.setImageResource(R.drawable.shout_anonimo_on);
        }
        final TextView userTV = (TextView) view.findViewById(R.id.shoutUserName);
        if (data.getUsername() != null) {
            userTV.setText(data.getUsername());
            userTV.setOnClickListener(userClickListener);
            user.setOnClickListener(userClickListener);

        } else
            userTV.setText(R.string.anonymous_simple_txt);
        // Every user can report a shout. Edit and delete appear only when the shout's userID
        // equals the "user_id" stored in shared preferences.
        ImageView abusebtn = (ImageView) view.findViewById(R.id.abuse_btn);
        abusebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                String loginID = prefs.getString("user_id", "");
                // PopupMenu is used above API level 10. Older devices get an AlertDialog list with
                // the same entries in the same order.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    PopupMenu popup = new PopupMenu(ShoutDetailActivity.this, v);

                    popup.getMenu().add(getString(R.string.show_abuse));
                    if (data.getUserID() != null && data.getUserID().equals(loginID)) {
                        popup.getMenu().add(R.string.shout_update_txt);
                        popup.getMenu().add(R.string.shout_delete_txt);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Items added by title are matched by title string, so the three
                            // titles must stay distinct.
                            if (menuItem.getTitle().equals(getString(R.string.show_abuse))) {
                                // Reporting composes an email to the fixed abuse address, with the
                                // shout id in both subject and body, and lets the user pick a mail
                                // app.
                                Intent i = new Intent(Intent.ACTION_SEND);
                                String recips = "abuse@shouts.example";
                                String[] emailAddress = {recips};
                                i.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject, data.get_id()));
                                String mail = getString(R.string.mail_text, data.get_id());
                                i.putExtra(Intent.EXTRA_TEXT, mail);
                                i.setType("text/html");
                                startActivity(Intent.createChooser(i, getString(R.string.send_mail_title)));

                            } else if (menuItem.getTitle().equals(getString(R.string.shout_update_txt))) {
                                // The popup path passes the text currently shown in the header,
                                // while the dialog path below passes the shout's stored
                                // description.
                                updateShout(data.get_id(), descr.getText().toString());
                            } else if (menuItem.getTitle().equals(getString(R.string.shout_delete_txt))) {
                                deleteShout(data.get_id());
                            }
                            return false;
                        }
                    });
                    popup.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShoutDetailActivity.this);
                    String[] strings;
                    if (data.getUserID() != null && data.getUserID().equals(loginID)) {
                        strings = new String[]{getString(R.string.show_abuse), getString(R.string.shout_update_txt), getString(R.string.shout_delete_txt)};
                    } else {
                        strings = new String[]{getString(R.string.show_abuse)};
                    }
                    builder.setItems(strings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // List positions follow the strings array: 0 report, 1 edit, 2 delete.
                            // Positions 1 and 2 exist only for the owner.
                            if (i == 0) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                String recips = "abuse@shouts.example";
                                String[] emailAddress = {recips};
                                intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject, data.get_id()));
                                String mail = getString(R.string.mail_text, data.get_id());
                                intent.putExtra(Intent.EXTRA_TEXT, mail);
                                intent.setType("text/html");
                                startActivity(Intent.createChooser(intent, getString(R.string.send_mail_title)));
                            } else if (i == 1) {
                                updateShout(data.get_id(), data.getDescription());
                            } else if (i == 2) {
                                deleteShout(data.get_id());
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Downloads the shout image through ImageManager, scales it to screen width by width minus 60
     * dp to match the layout params set in handleShout, and frames it with a zero-width border.
     * Errors leave the view unchanged.
     */
    private void getShoutImage(String url, final ImageView shoutImage) {
        ImageManager.getInstance(getApplicationContext()).getBitmap(url, false, new ImageManager.ImageListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (!isFinishing()) {
                    float scale = getResources().getDisplayMetrics().density;
                    int imageWidth = getResources().getDisplayMetrics().widthPixels;
                    int imageHeight = imageWidth - (int) (60 * scale);
                    int border = 0;

                    Bitmap newImage = Utils.resizeBitmap(bitmap, imageWidth, imageHeight, null);
                    shoutImage.setImageBitmap(Utils.getRectBorderedBitmap(newImage,
                            imageWidth, imageHeight, border));
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Parses the UTC timestamp and formats it in the device's default time zone. It shows "HH:mm"
     * when the year, month and day match today in that zone, and weekday, day, month and time
     * otherwise. On a parse error it returns an empty string.
     */
    private String handleTime(String shoutDate) {
        String ret = "";
        Date date;
        try {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            sf.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = sf.parse(shoutDate);
            Calendar datePost = GregorianCalendar.getInstance();
            datePost.setTime(date);
            Calendar now = Calendar.getInstance();
            if (now.get(Calendar.YEAR) == datePost.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == datePost.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) == datePost.get(Calendar.DAY_OF_MONTH)) { /* Day is today */
                SimpleDateFormat d = new SimpleDateFormat("HH:mm", Locale.getDefault());
                ret = d.format(date);
            } else {
                SimpleDateFormat d = new SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault());
                ret = d.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Shows a single-line editor prefilled with the current text. Unchanged text and text that is
     * empty or over 100 characters only produce a toast, so 100 characters are accepted and 101
     * are rejected. Anything else goes to sendUpdate.
     */
    private void updateShout(final String shoutId, final String shoutDescr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.shout_update_txt);
        final EditText editText = new EditText(getApplicationContext());
        editText.setSingleLine(true);
        editText.setText(shoutDescr);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);
        builder.setView(editText);
        // A null listener makes Cancel just dismiss the dialog.
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setPositiveButton(R.string.update_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newMessage = editText.getText().toString();
                if (newMessage.equals(shoutDescr)) {
                    Toast.makeText(getApplicationContext(), R.string.shout_update_no_change, Toast.LENGTH_LONG).show();
                } else if (newMessage.length() == 0 || newMessage.length() > 100) {
                    Toast.makeText(getApplicationContext(), R.string.shout_error_length, Toast.LENGTH_LONG).show();

                } else {
                    sendUpdate(shoutId, newMessage);
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation; only the OK button reaches sendDelete.
     */
    private void deleteShout(final String shoutId) {
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.shout_delete_txt);
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendDelete(shoutId);
            }
        });
        builder.setMessage(R.string.shout_delete_alert_txt);
        builder.show();
    }

    /**
     * Posts the user id, shout id and new description as JSON while a progress dialog is shown.
     * The server's plain-text reply "Saved", compared without regard to case, counts as success.
     */
    private void sendUpdate(final String shoutId, final String shoutDescr) {
        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", "");
        final UpdateShout req = new UpdateShout();
        req.setUserID(userId);
        req.setShoutID(shoutId);
        req.setDescription(shoutDescr);
        progress = ProgressDialog.show(ShoutDetailActivity.this, null, getString(R.string.request_loading));
        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String newShout) {
                progress.dismiss();
                if (newShout != null && newShout.equalsIgnoreCase("Saved")) {
                    Intent intent = new Intent();
                    intent.putExtra(IS_OLD_SHOUT_EXTRA, isExpired);
                    intent.putExtra("index", 3);
                    intent.putExtra("descr", shoutDescr);
                    intent.putExtra("id", shoutId);
                    // The result is only recorded here; the activity stays open and the caller
                    // receives it when the screen finishes.
                    setResult(MODIFIED_SHOUT_RESULT, intent);
                    currShout.setDescription(shoutDescr);
                    // The header is reached through the activity's view tree, which works because
                    // the comment layout holds the header at this point.
                    TextView descr = (TextView) findViewById(R.id.descr);
                    descr.setText(shoutDescr);
                    // Same size thresholds as handleShout, applied to the edited text; a short
                    // text gets back the layout's 18sp.
                    if (shoutDescr.length() > 60) {
                        descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    } else if (shoutDescr.length() > 30) {
                        descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                } else {
                    // Any other reply, including null, is treated as a failure and the header is
                    // left unchanged.
                    Toast.makeText(getApplicationContext(), R.string.operation_ko, Toast.LENGTH_LONG).show();
                }

            }
        };

        StringRequest strReq = new StringRequest(Request.Method.POST, Constants.getUPDATE_SHOUT_URL(), respListener, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                Toast.makeText(getApplicationContext(), R.string.operation_ko, Toast.LENGTH_LONG).show();
            }
        }) {

            // Declaring JSON makes Volley send the Gson body below instead of form parameters.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Gson gson = new Gson();
                byte[] gsonStringBytes = new byte[0];
                try {
                    gsonStringBytes = gson.toJson(req).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    gsonStringBytes = "".getBytes();
                }
                return gsonStringBytes;
            }
        };
        // The retry policy comes from Utils, and caching is turned off so each POST reaches the
        // server.
        strReq.setRetryPolicy(Utils.getDefaultPolicy());
        strReq.setShouldCache(false);
        mQueue.add(strReq);
    }

    /**
     * Same request shape as sendUpdate without a description. Only the reply "Removed" counts as
     * success.
     */
    private void sendDelete(final String shoutId) {
        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", "");
        final UpdateShout req = new UpdateShout();
        req.setUserID(userId);
        req.setShoutID(shoutId);
        progress = ProgressDialog.show(ShoutDetailActivity.this, null, getString(R.string.request_loading));
        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String newShout) {
                progress.dismiss();
                if (newShout != null && newShout.equalsIgnoreCase("Removed")) {
                    Intent intent = new Intent();
                    intent.putExtra(IS_OLD_SHOUT_EXTRA, isExpired);
                    intent.putExtra("index", 4);
                    intent.putExtra("id", shoutId);
                    setResult(MODIFIED_SHOUT_RESULT, intent);
                    // setResult comes before finish so the caller receives index 4 and the id and
                    // can drop the shout.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.operation_ko, Toast.LENGTH_LONG).show();
                }
            }
        };

        StringRequest strReq = new StringRequest(Request.Method.POST, Constants.getDELETE_SHOUT_URL(), respListener, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                Toast.makeText(getApplicationContext(), R.string.operation_ko, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Gson gson = new Gson();
                byte[] gsonStringBytes = new byte[0];
                try {
                    gsonStringBytes = gson.toJson(req).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    gsonStringBytes = "".getBytes();
                }
                return gsonStringBytes;
            }
        };
        strReq.setRetryPolicy(Utils.getDefaultPolicy());
        strReq.setShouldCache(false);
        mQueue.add(strReq);
    }

    /**
     * Packs the three counts and the stored user id into a PollRequest. whichButton is 1 when ko
     * is set, 2 when bah is set, and 0 otherwise, so ko=1 yields 1 and all zeros yield 0.
     */
    public void pollShout(int ok, int ko, int bah, String shoutId, final ShoutResponse data) {
        final PollRequest req = new PollRequest();
        req.setBah(bah);
        req.setKo(ko);
        req.setOk(ok);
        req.setShoutID(shoutId);
        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", "");
        req.setUserID(userId);

        int whichButton = 0;
        if (ko > 0)
            whichButton = 1;
        else if (bah > 0)
            whichButton = 2;

        addPoll(req, data, whichButton);
    }

    /**
     * Posts a vote. index selects which counter and button the callbacks touch: 0 boost, 1 shut
     * up, and 2 touches neither.
     */
    public void addPoll(final PollRequest req, final ShoutResponse data, final int index) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Constants.getADD_POLL_URL(),
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log("###addPoll response: " + response);
                        if (!isFinishing()) {
                            // Unlike the edit and delete replies, "OK" is compared with exact
                            // case.
                            if (response != null && response.equals("OK")) {
                                // A shout with no votes yet may come without a poll; its
                                // counts start at 0.
                                Poll p = (data.getPoll() == null) ? new Poll() : data.getPoll();
                                AlphaAnimation alphaAnimation = null;
                                if (index == 0) {
                                    p.setOk(p.getOk() + 1);
                                    Button tv1 = (Button) findViewById(R.id.okBtn);
                                    tv1.setText(String.format(Locale.getDefault(), "%d %s", p.getOk(), getString(R.string.boost_txt)));
                                    tv1.setEnabled(true);
                                    // Only a boost on a shout whose isAlive is true creates the
                                    // animation, and with it the 30-minute extension below.
                                    if (currShout.isAlive())
                                        alphaAnimation = new AlphaAnimation(0, 1);
                                } else if (index == 1) {
                                    p.setKo(p.getKo() + 1);
                                    Button tv2 = (Button) findViewById(R.id.koBtn);
                                    tv2.setEnabled(true);
                                    tv2.setText(String.format(Locale.getDefault(), "%d %s", p.getKo(), getString(R.string.shut_up_txt)));
                                }

                                if (alphaAnimation != null) {
                                    // Each live boost adds 30 minutes to the display. 45 minutes
                                    // becomes 75, which shows as "1 h " followed by the string for
                                    // 15; isExpired is not recomputed.
                                    finalValidity += 30;
                                    if (finalValidity / 60 == 0) {
                                        time.setText(getString(R.string.shout_validity, finalValidity));
                                    } else {
                                        time.setText(String.format(Locale.getDefault(), "%d h %s",
                                                finalValidity / 60, getString(R.string.shout_validity, finalValidity % 60)));
                                    }
                                    alphaAnimation.setDuration(600);
                                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            // The balloon fades in over 600 ms, stays for 2 s, and
                                            // fades out over 600 ms. setFillAfter keeps it
                                            // transparent afterwards.
                                            final Handler handler = new Handler();
                                            Runnable r = new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlphaAnimation alphaAnimation1 = new AlphaAnimation(1, 0);
                                                    alphaAnimation1.setDuration(600);
                                                    alphaAnimation1.setFillAfter(true);
                                                    balloon.startAnimation(alphaAnimation1);
                                                }
                                            };
                                            handler.postDelayed(r, 2000);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    balloon.setVisibility(View.VISIBLE);
                                    balloon.startAnimation(alphaAnimation);
                                }
                                // The result carries the vote index so the caller knows which
                                // count to increase.
                                Intent intent = new Intent();
                                intent.putExtra("index", index);
                                intent.putExtra("id", data.get_id());
                                intent.putExtra(IS_OLD_SHOUT_EXTRA, isExpired);
                                setResult(MODIFIED_SHOUT_RESULT, intent);
                            } else {
                                // Any reply other than "OK" shows the add_poll_done toast and
                                // enables the pressed button again.
                                Toast.makeText(getApplicationContext(), R.string.add_poll_done, Toast.LENGTH_LONG).show();
                                if (index == 0) {
                                    Button tv1 = (Button) findViewById(R.id.okBtn);
                                    tv1.setEnabled(true);
                                } else if (index == 1) {
                                    Button tv2 = (Button) findViewById(R.id.koBtn);
                                    tv2.setEnabled(true);
                                }
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("###addPoll error: " + error.toString());
                // The toast is skipped while finishing, but the button is enabled again in every
                // case.
                if (!isFinishing()) {
                    Toast.makeText(getApplicationContext(), R.string.add_poll_ko, Toast.LENGTH_LONG).show();
                }
                if (index == 0) {
                    Button tv1 = (Button) findViewById(R.id.okBtn);
                    tv1.setEnabled(true);
                } else if (index == 1) {
                    Button tv2 = (Button) findViewById(R.id.koBtn);
                    tv2.setEnabled(true);
                }
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Gson gson = new Gson();
                byte[] gsonStringBytes = new byte[0];
                try {
                    gsonStringBytes = gson.toJson(req).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    gsonStringBytes = "".getBytes();
                }
                return gsonStringBytes;
            }
        };
        strReq.setRetryPolicy(Utils.getDefaultPolicy());
        strReq.setShouldCache(false);
        mQueue.add(strReq);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue so pending requests are dropped, then passes the root layout to
        // Utils.unbindDrawables.
        super.onDestroy();
        mQueue.stop();
        mQueue = null;
        Utils.unbindDrawables(getParentLayout());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {

        // LifecycleManager is told about start and stop before the superclass call in both
        // methods.
        LifecycleManager.onActivityStarted(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(getApplicationContext());
        super.onStop();
    }

    /**
     * Root layout of the screen, used by onDestroy.
     */
    public RelativeLayout getParentLayout() {
        return (RelativeLayout) findViewById(R.id.detailMain);
    }

    /**
     * Reads the JSON array of NotificationInfo stored under "all_notification_list". It marks the
     * first entry whose shoutId equals the given id as inactive and writes the array back. When
     * nothing matches, or the list is absent or empty, preferences are left untouched.
     */
    public static void controlNotification(String shoutId, SharedPreferences preferences) {
        String listJson = preferences.getString("all_notification_list", "");
        Gson gson = new Gson();
        NotificationInfo[] notifications = gson.fromJson(listJson, NotificationInfo[].class);
        if (notifications != null && notifications.length > 0) {
            // Arrays.asList is backed by the array, so setActive on an element changes the same
            // objects that are serialized again below.
            List<NotificationInfo> list = Arrays.asList(notifications);
            int indexToChange = -1;
            for (int i = 0; i < list.size(); i++) {
                NotificationInfo n = list.get(i);
                if (n.getShoutId() != null && n.getShoutId().equals(shoutId)) {
                    n.setActive(false);
                    indexToChange = i;
                    // Stops at the first match, so later entries for the same shout stay active.
                    break;
                }
            }
            if (indexToChange >= 0) {
                NotificationInfo[] newNotifications = new NotificationInfo[list.size()];
                newNotifications = list.toArray(newNotifications);
                listJson = gson.toJson(newNotifications);
                // apply() writes asynchronously, so the call returns before the preference reaches
                // disk.
                preferences.edit().putString("all_notification_list", listJson).apply();
            }
        }
    }
}
