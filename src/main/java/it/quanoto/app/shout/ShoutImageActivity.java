/*
 * Shows a single image in a title-less window, fetched asynchronously through ImageManager from
 * the URL passed under URL_EXTRA; with no URL the layout stays empty. Start and stop are reported
 * to LifecycleManager, and on destroy the views under mainRL are handed to Utils.unbindDrawables.
 */
package it.quanoto.app.shout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import it.quanoto.app.R;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;

public class ShoutImageActivity extends Activity{

    public static final String URL_EXTRA = "url_extra";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.shout_image_activity);
        final String url = getIntent().getStringExtra(URL_EXTRA);
        
        if(url != null) {
            ImageManager.ImageListener imageListener = new ImageManager.ImageListener() {
                
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The view is looked up when the bitmap arrives, and the bitmap is dropped if
                    // the view is not found.
                    ImageView shoutImage = (ImageView)findViewById(R.id.shoutImage);
                    if(shoutImage != null) {
                        shoutImage.setImageBitmap(bitmap);
                    }
                }
                
                @Override
                public void onError() {
                    
                }
            };
            ImageManager.getInstance(getApplicationContext()).getBitmap(url, 
                    false, imageListener);
        }
    }

    @Override
    protected void onStart() {
        // LifecycleManager is told before the framework's own start handling, and onStop mirrors
        // this order.
        LifecycleManager.onActivityStarted(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindDrawables(findViewById(R.id.mainRL));
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the activity object is garbage-collected.
        Utils.Log("##ShoutImage finalize");
    }
}
