/*
 * Builds the cluster icon for markers carrying Flock, PlaceShouts or PlaceEvents data.
 * getClusterOptions sums a per-type count over the markers, picks a pin drawable and text style
 * for the type, draws the count onto a mutable copy of the pin and returns it as the cluster icon.
 * The shared Paint is restyled on every call, so each branch sets all of colour, shadow, typeface
 * and size.
 */
package it.quanoto.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import it.quanoto.app.beans.Flock;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.beans.PlaceShouts;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ClusterOptionsProvider drawing the cluster icons for flocks, shouts and events.
 */
public class MainClusterOptionsProvider implements ClusterOptionsProvider {

	private static final int[] res = {
		R.drawable.m1,
		R.drawable.m2,
		R.drawable.m3,
		R.drawable.m4,
		R.drawable.m5
	};

	private LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect bounds = new Rect();
	private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
	private Bitmap[] baseBitmaps = new Bitmap[res.length];
	private float density;
	
	/**
	 * Kept because the pin drawable, colours and text sizes are looked up again on every call.
	 */
	private Resources resources;

	public MainClusterOptionsProvider(Resources resources) {
		for (int i = 0; i < res.length; ++i) {
			baseBitmaps[i] = BitmapFactory.decodeResource(resources, R.drawable.pin_flock);
		}

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(resources.getDimension(R.dimen.text_size));

		density = resources.getDisplayMetrics().density;
		this.resources = resources;
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers) {
		
		// Starts as the marker count and is replaced below by the summed per-item count when that
		// is non-zero.
		int count = markers.size();
		int markersCount = 0;
		// Reassigned for each recognised marker, so the last one in the list sets the icon type;
		// stays 0 (flock) when no marker is recognised.
		int clusterType = 0;
		boolean isNew = false;
		boolean filterEnabled = false;
		
		Utils.Log("getClusterOptions - cluster count:"+count);
		
		for (int i = 0; i < count; ++i) {
			Marker m = markers.get(i);
			// Classes are matched exactly with getClass().equals, so subclasses or other data add
			// nothing to the count.
			if(m.getData() != null && m.getData().getClass().equals(Flock.class)) {
				clusterType = 0;
				Flock data = (Flock) m.getData();
				// With an active filter the flock adds its filtered number instead of its total
				// and switches the icon to the filtered pin.
				if (data.isFilterActive()){
					markersCount += data.getFiltered();
					filterEnabled = true;
				}
				else
					markersCount += data.getPeoplesnumber();
			} else if(m.getData() != null && m.getData().getClass().equals(PlaceShouts.class)) {
				clusterType = 1;
				PlaceShouts ps = (PlaceShouts) m.getData();
				markersCount += ps.getListShouts().size();
				// Once set, isNew stays true for the rest of the call, so one new shout anywhere
				// in the cluster selects the new-shout pin.
				for(ShoutResponse sr: ps.getListShouts()){
					if(sr.isNew()){
						isNew = true;
					}
				}
			} else if(m.getData() != null && m.getData().getClass().equals(PlaceEvents.class)) {
				clusterType = 2;
				PlaceEvents ps = (PlaceEvents) m.getData();
				markersCount += ps.getListEvents().size();
			}
		}
		// Example: flocks with filtered 3 (filter on) and 5 people (filter off) give count 8 and
		// the filtered pin.
		count = markersCount == 0 ? count : markersCount;
		
		Bitmap base;
		// Each branch sets every text property because the Paint keeps whatever the previous call
		// left on it.
		if(clusterType == 0){
			if(filterEnabled)
				base = BitmapFactory.decodeResource(resources, R.drawable.pin_flock_filtered);
			else if(markers.size() == 1) base = BitmapFactory.decodeResource(resources, R.drawable.pin_flock);
			else base = BitmapFactory.decodeResource(resources, R.drawable.pin_flock_clustered);
	
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(resources.getDimension(R.dimen.text_size));
		} else if(clusterType == 1){
			if(isNew)
				base = BitmapFactory.decodeResource(resources, R.drawable.pin_shout_new_more);
			else
				base = BitmapFactory.decodeResource(resources, R.drawable.pin_shout_more);
			
			paint.setColor(resources.getColor(R.color.shout_color));
			paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(resources.getDimension(R.dimen.text_size_big));
			
		} else {
			// Any type other than 0 and 1 gets the event pin and colour.
			base = BitmapFactory.decodeResource(resources, R.drawable.pin_spot);
			
			paint.setColor(resources.getColor(R.color.event_color));
			paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(resources.getDimension(R.dimen.text_size_big));
		}
			
		BitmapDescriptor descriptor;
		
		// base is decoded fresh each call; the copy is needed because bitmaps decoded from
		// resources are not mutable for drawing.
		Bitmap b = base.copy(Bitmap.Config.ARGB_8888, true);
		String text = String.valueOf(count);
		paint.getTextBounds(text, 0, text.length(), bounds);
		float x = b.getWidth() / 2.0f;
		// Flock text is centred vertically; other types put the baseline 22dp from the top, e.g.
		// 44px at density 2.
		float y = clusterType == 0 ? (b.getHeight() - bounds.height()) / 2.0f - bounds.top : resources.getDisplayMetrics().density * 22;
		Canvas c = new Canvas(b);
		c.drawText(text, x, y, paint);
		descriptor = BitmapDescriptorFactory.fromBitmap(b);
		cache.put(count, descriptor);
		
		return clusterOptions.icon(descriptor);
	}
    
    private Canvas createChart(Canvas c, int percent){  
    	int pieColor = Color.rgb(45, 145, 206);
     
        List<DreamPieChartSegment> segmentList = new ArrayList<DreamPieChartSegment>();  
        segmentList.add(new DreamPieChartSegment(percent, pieColor));
        segmentList.add(new DreamPieChartSegment(100-percent, Color.rgb(253, 208, 198)));
      
        int chartWidth = c.getWidth();  
        int chartHeight = c.getHeight();  
          
        int pieChartSize = chartWidth > chartHeight ? chartWidth : chartHeight;  
          
        Paint sliceArc = new Paint();  
        sliceArc.setAntiAlias(true);  
        sliceArc.setFilterBitmap(true);  
        sliceArc.setDither(true);  
        sliceArc.setColor(pieColor);
        
        int offset = (int) (10 * density);  
          
        RectF rectF = new RectF(offset,offset,pieChartSize - offset,pieChartSize - offset);
          
        int start  = -90;  
        int useDegree = 0;  
        int slicePer;  
        DreamPieChartSegment slice;  
        for(Iterator<DreamPieChartSegment> it = segmentList.iterator(); it.hasNext(); ) {  
            slice = it.next();  
            useDegree += slice.getDegreePercentage();  
              
            slicePer = it.hasNext() == false ? slice.getDegreePercentage() + (360 - useDegree) : slice.getDegreePercentage();  
              
            sliceArc.setColor(slice.getColor());  
            c.drawArc(rectF, start, slicePer, true, sliceArc);  
              
            start += slice.getDegreePercentage();  
        }  
          
        return c;  
    }
    
    private class DreamPieChartSegment{  
	      
	    private int percentage;  
	      
	    private int color;  
	      
	    public DreamPieChartSegment(int p, int c){  
	        percentage = p;  
	        color = c;  
	    }  
	      
	    public int getDegreePercentage(){  
	        return percentage * 360 / 100;  
	    }  
	      
	    public int getPercentage(){  
	        return percentage;  
	    }  
	      
	    public int getColor(){  
	        return color;  
	    }  
	}  
}
