/*
 * Shows one shout read-only: its description, OK and KO counts, optional picture, author and
 * comments. The arrows, time text, clessidra icon and abuse button are hidden. The shout arrives
 * as a serialized ShoutResponse under the "shout" argument and is read in onAttach, so arguments
 * must be set before the fragment is attached, and onCreateView relies on data being non-null.
 * Images load asynchronously through ImageManager. Each callback checks isAdded before touching
 * views, and the shout picture is fetched again when the comment list finishes loading.
 */
package it.quanoto.app.shout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.beans.Poll;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

public class ShoutDetailFragment extends Fragment {

    private ShoutResponse data;

    public ShoutDetailFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        data = (ShoutResponse)getArguments().getSerializable("shout");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        // Inflated without a parent, so the container passed in does not supply layout params; the
        // returned view is attached by the fragment framework.
        View root = activity.getLayoutInflater().inflate(R.layout.map_shout, null);

        // density converts dp to pixels. At 1920 pixels tall and density 3, h is 1920 - 120 = 1800
        // and buttonH is 90.
        final float density = getResources().getDisplayMetrics().density;
        // get the height of the screen
        int h = getResources().getDisplayMetrics().heightPixels - (int)(40*density);

        View containerView = root.findViewById(R.id.container);

        // the button has a width of 1/20 of the height of the screen
        int buttonH = h/20;

        TextView descr = (TextView)root.findViewById(R.id.descr);
        descr.setText(data.getDescription());

        // Longer descriptions get smaller text: 45 characters gives 14sp, 61 or more gives 12sp,
        // and 30 or fewer keeps the layout's size. getDescription must not be null here.
        if(data.getDescription().length() > 60) {
            descr.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
        } else if(data.getDescription().length() > 30) {
            descr.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
        }

        ImageView leftArrow = (ImageView) root.findViewById(R.id.left_arrow);
        ImageView rightArrow = (ImageView) root.findViewById(R.id.right_arrow);

        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.INVISIBLE);

        TextView time = (TextView) root.findViewById(R.id.textTime);
        time.setVisibility(View.INVISIBLE);

        TextView tv1 = (TextView) root.findViewById(R.id.okCount);
        TextView tv2 = (TextView) root.findViewById(R.id.koCount);

        Poll poll = data.getPoll();

        // A shout without a poll shows zero for both counts.
        if (poll == null) {
            tv1.setText("0");
            tv2.setText("0");
        } else {
            tv1.setText(Integer.toString(poll.getOk()));
            tv2.setText(Integer.toString(poll.getKo()));
        }

        ImageView iv1 = (ImageView) root.findViewById(R.id.okBtn);
        // The existing params object is edited in place; this applies because the view has not
        // been laid out yet.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv1.getLayoutParams();
        params.height = buttonH;
        params.width = buttonH;

        ImageView iv2 = (ImageView) root.findViewById(R.id.koBtn);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) iv2.getLayoutParams();
        params1.height = buttonH;
        params1.width = buttonH;

        ImageView clessidra = (ImageView)root.findViewById(R.id.imageView1);
        clessidra.setVisibility(View.GONE);

        ShoutCommentLayout comment_layout = (ShoutCommentLayout)root.findViewById(R.id.commentLayout);
        comment_layout.init(null, data.get_id(), containerView);

        final ImageView shoutImage = (ImageView)root.findViewById(R.id.shoutImage);
        if(data.isIsshoutimage()) {
            shoutImage.setVisibility(View.VISIBLE);
            /* the image exists, load it */
            final String url = Constants.getSHOUT_IMAGE_BASE_URL() + data.get_id() + ".jpg";
            // The picture URL is the shout id plus .jpg under the shout image base, and the click
            // handler rebuilds the same string for the full-screen viewer.
            getShoutImage(url, shoutImage);
            shoutImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), ShoutImageActivity.class);
                    intent.putExtra(ShoutImageActivity.URL_EXTRA, Constants.getSHOUT_IMAGE_BASE_URL() + data.get_id() + ".jpg");
                    startActivity(intent);
                }
            });
            // Reloads the picture into the same view once the comments finish loading.
            comment_layout.setCommentListener(new ShoutCommentLayout.CommentListener() {
                @Override
                public void onLoadFinished() {
                    /* reload the shout image */
                    getShoutImage(url, shoutImage);
                }
            });
        } else {
            shoutImage.setVisibility(View.GONE);
        }

        final ImageView userImage = (ImageView)root.findViewById(R.id.shoutUserImage);

        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);

        final int width = (int)(40*density);

        // A 40dp rounded placeholder fills the slot while the real photo loads. It stays if the
        // load fails, since onError does nothing.
        userImage.setImageBitmap(Utils.getRoundedBitmap(drawable.getBitmap(), width, 0));
        // The photo is requested only when both id and name are present; otherwise the image view
        // is hidden.
        if(data.getUserID() != null && data.getUsername() != null) {
            ImageManager imgManager = ImageManager.getInstance(getActivity().getApplicationContext());
            imgManager.getBitmap(
                    Constants.getUSER_IMAGE_BASE_URL()+"/"+data.getUserID()+".jpg", true, new ImageManager.ImageListener() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Skips the update if the fragment was detached before the download finished.
                    if(isAdded()) {
                        userImage.setImageBitmap(Utils.getRoundedBitmap(bitmap, width, 0));
                    }
                }

                @Override
                public void onError() {

                }
            });
        } else {
            userImage.setVisibility(View.GONE);
        }

        TextView userTV = (TextView)root.findViewById(R.id.shoutUserName);
        if(data.getUsername() != null) {
            userTV.setText(data.getUsername());
        } else {
            userTV.setVisibility(View.GONE);
        }

        ImageView abusebtn = (ImageView)root.findViewById(R.id.abuse_btn);
        abusebtn.setVisibility(View.GONE);

        return root;
    }

    /**
     * Fetches a bitmap and, if the fragment is still attached, fits it to a box as wide as the
     * screen less 20dp and 150dp high, with a border drawn around it.
     */
    private void getShoutImage(String url, final ImageView shoutImage) {
        ImageManager imgManager = ImageManager.getInstance(getActivity().getApplicationContext());
        imgManager.getBitmap(url, false, new ImageManager.ImageListener() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                if(isAdded()) {
                    int imageH = (int)(150 * getResources().getDisplayMetrics().density);
                    int w = getResources().getDisplayMetrics().widthPixels - (int)(20 * getResources().getDisplayMetrics().density);
                    // The cast truncates density before doubling, so density 1.5 gives a 2-pixel
                    // border and density 3 gives 6.
                    int border = (int)getResources().getDisplayMetrics().density * 2;
                    Bitmap newImage = Utils.resizeBitmap(bitmap, w, imageH, null);
                    shoutImage.setImageBitmap(Utils.getRectBorderedBitmap(newImage, w, imageH, border));
                }
            }

            @Override
            public void onError() {

            }
        });
    }
}
