/*
 * Shows a user's name as title and label, first with a rounded placeholder avatar, then with the
 * downloaded picture when both extras are present. Start and stop are reported to LifecycleManager
 * before the base calls.
 */
package it.quanoto.app.friends;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;

/**
 * Shows the picture and name of the user given in the "id" and "name" extras.
 */
public class UserProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);

        String name = getIntent().getStringExtra("name");
        String id = getIntent().getStringExtra("id");
        // Without a name the anonymous label is used for both the title and the name view, which
        // reads its text back from getTitle.
        setTitle(name != null ? name : getString(R.string.anonymous_simple_txt));
        ((TextView) findViewById(R.id.userName)).setText(getTitle());

        final ImageView image = (ImageView) findViewById(R.id.userImage);
        // 120 and 2 density-independent units in pixels, shared by the placeholder and the loaded
        // image so both get the same size.
        final int width = (int) (120 * getResources().getDisplayMetrics().density);
        final int border = (int) (2 * getResources().getDisplayMetrics().density);
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.user_image);
        image.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), width, border));

        // Both extras are needed, so an anonymous user keeps the placeholder.
        if (id != null && name != null) {
            ImageManager.getInstance(getApplicationContext()).getBitmap(Constants.getUSER_IMAGE_BASE_URL() + id + ".jpg", true, new ImageManager.ImageListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The callback can arrive after the user has left, so a finishing screen skips
                    // the update; errors leave the placeholder in place.
                    if (!isFinishing())
                        image.setImageBitmap(Utils.getRoundedBitmap(bitmap, width, border));
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    @Override
    protected void onStart() {
        LifecycleManager.onActivityStarted(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(getApplicationContext());
        super.onStop();
    }
}
