/*
 * Pages of a horizontal pager each show one event image, loaded from baseUrl plus a number plus
 * ".jpg". The numbers count down from mCount, so position 0 shows the highest number. Each page
 * starts with a placeholder, and ImageManager replaces it with a resized, bordered bitmap on
 * success. A tap opens ShoutImageActivity with the page's URL. updateCount and getItemPosition
 * together make the pager rebuild every page when the count changes.
 */
package it.quanoto.app.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.quanoto.app.R;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.shout.ShoutImageActivity;
import it.quanoto.app.utils.Utils;

/**
 * L'adapter per la lista di immagini di un evento (scorribili).
 */
public class EventImageAdapter extends PagerAdapter {

	private int mCount;
	private String baseUrl;
	private int width;
	private Context mContext;
	
	public EventImageAdapter(int count, String baseUrl, Context context) {
		mCount = count;
		this.baseUrl = baseUrl;
		this.mContext = context;
		// Each image is two fifths of the screen width less 12dp, which matches the 0.4 returned
		// by getPageWidth; a 1080-pixel screen at density 3 gives 432 - 36 = 396 pixels.
		width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 5 - (int) (12 * mContext.getResources().getDisplayMetrics().density);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return mCount;
	}
	
	/**
	 * Image numbers count down from mCount, so a new count shifts every page's URL. Pages already
	 * instantiated are built again by the pager (see getItemPosition).
	 */
	public void updateCount(int newCount) {
		mCount = newCount;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page's image number depends on mCount, so no page keeps its place.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
		final ImageView iv = new ImageView(mContext);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, (int) (96 * mContext.getResources().getDisplayMetrics().density));
		
		iv.setImageResource(R.drawable.foto_placeholder);
		
		// With mCount 5, position 0 loads "5.jpg" and position 4 loads "1.jpg".
		final String url = String.format(baseUrl + "%d.jpg", mCount - position);
		
		// On error the placeholder stays; on success the bitmap is scaled to the same width and
		// 96dp height as the page's layout params.
		ImageManager.getInstance(mContext).getBitmap(url, false, new ImageManager.ImageListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				int height = (int) (96 * mContext.getResources().getDisplayMetrics().density);
				Bitmap resizedBitmap = Utils.resizeBitmap(bitmap, width, height, null);
				resizedBitmap = Utils.getRectBorderedBitmap(resizedBitmap, width, height, 2);
				iv.setImageBitmap(resizedBitmap);
			}
			
			@Override
			public void onError() {
			}
		});
		
		container.addView(iv, 0, params);
		
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ShoutImageActivity.class);
				i.putExtra("url_extra", url);
				mContext.startActivity(i);
			}
		});
		
		return iv;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
	
	@Override
	public float getPageWidth(int position) {
		// Each page fills 0.4 of the pager's width, so about two and a half images show at once.
		return 0.4f;
	}
}
