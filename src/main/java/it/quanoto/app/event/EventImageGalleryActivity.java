/*
 * Full-screen gallery for an event's images. onCreate reads the image count, base URL and starting
 * index from the intent extras named by the constants and gives them to a ViewPager. Each page
 * inflates the shout image layout and loads baseUrl plus a number plus ".jpg", numbered upward
 * from 1. Bitmaps are recycled when the pager destroys a page, and start and stop are reported to
 * LifecycleManager.
 */
package it.quanoto.app.event;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import it.quanoto.app.R;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.LifecycleManager;

/**
 * Activity per la gallery delle immagini di un evento.
 * Riutilizza lo stile di shout immagin con la classe GalleryPagerAdapter.
 */
public class EventImageGalleryActivity extends Activity {

	public static final String CURRENT_EXTRA = "current";
	public static final String COUNT_EXTRA = "count";
	public static final String URL_EXTRA = "base_url";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_gallery_activity);
		
		ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
		// A missing count gives 0 and so an empty pager; a missing start index likewise opens the
		// first page.
		int n = getIntent().getIntExtra(COUNT_EXTRA,0);	
		String baseUrl = getIntent().getStringExtra(URL_EXTRA); 
		GalleryPagerAdapter adapter = new GalleryPagerAdapter(this.getApplicationContext(), n, baseUrl);
		pager.setAdapter(adapter);
		
		int start = getIntent().getIntExtra(CURRENT_EXTRA, 0);
		// The adapter is set first because the pager can only move to a page its adapter reports.
		pager.setCurrentItem(start);
	}
	
	@Override
	protected void onStart() {
		// LifecycleManager hears of the start before super.onStart, and onStop reports the stop in
		// the same order.
		LifecycleManager.onActivityStarted(getApplicationContext());
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		LifecycleManager.onActivityStopped(getApplicationContext());
		super.onStop();
	}
	
	public static class GalleryPagerAdapter extends PagerAdapter {
	
		private int count;
		private Context context;
		private String baseUrl;
		
		public GalleryPagerAdapter(Context context, int count, String url) {
			this.context = context;
			this.count = count;
			this.baseUrl = url;
		}
		
		@Override
		public int getCount() {
			return count;
		}
	
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final View layout = inflater.inflate(R.layout.shout_image_activity, collection, false);
			
			// Position 0 loads "1.jpg"; with count 5, the last page (position 4) loads "5.jpg".
			String url = String.format(baseUrl + "%d.jpg", position + 1);
			
			final ImageManager.ImageListener imageListener = new ImageManager.ImageListener() {
				
				@Override
				public void onSuccess(Bitmap bitmap) {
					// getItemPosition is not overridden here, so PagerAdapter's default
					// POSITION_UNCHANGED comes back and the bitmap is set whenever the layout has
					// the image view.
					if(getItemPosition(layout)!=POSITION_NONE) {
						ImageView iv = (ImageView) layout.findViewById(R.id.shoutImage);
						if(iv!=null)
							iv.setImageBitmap(bitmap);
					}
				}
				
				@Override
				public void onError() {}
			};
			
			ImageManager.getInstance(context).getBitmap(url, false, imageListener);
			
			collection.addView(layout, 0);
			return layout;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	
		/**
		 * Rilasciamo esplicitamente le immagini quando non più usate.
		 */
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			View v = ((View) view);
			
			ImageView image = (ImageView) v.findViewById(R.id.shoutImage);
			if(image.getDrawable()!=null) {
				Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
				// The view is cleared after recycling so it never draws a recycled bitmap; the
				// cast assumes the drawable is a BitmapDrawable.
				b.recycle();
			}
			image.setImageBitmap(null);
			
			collection.removeView((View) view);
		}
	}
}
