/*
 * Builds a map cluster icon showing a total count over a two-slice pie chart. getClusterOptions
 * sums the f and m fields of MarkerFilterData attached to markers, derives the m share as a
 * percentage, and picks a base drawable by count size. It copies that drawable, draws the pie and
 * then the count on it, and caches the result keyed by count and percentage so equal clusters
 * reuse one descriptor.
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
import android.support.v4.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import it.quanoto.app.utils.MarkerFilterData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ClusterOptionsProvider that draws the cluster count over a pie chart of the filter data.
 */
public class DemoClusterOptionsProvider implements ClusterOptionsProvider {

	private static final int[] res = {
		R.drawable.m1,
		R.drawable.m2,
		R.drawable.m3,
		R.drawable.m4,
		R.drawable.m5
	};

	/**
	 * Exclusive upper bounds parallel to res; the MAX_VALUE entry guarantees the search below
	 * ends.
	 */
	private static final int[] forCounts = {
		10,
		100,
		1000,
		10000,
		Integer.MAX_VALUE
	};

	/**
	 * Keyed by the displayed count and the m percent of the pie.
	 */
	private LruCache<String, BitmapDescriptor> cache = new LruCache<String, BitmapDescriptor>(128);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect bounds = new Rect();
	private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
	/**
	 * Decoded once; each icon draws on a mutable copy so these stay unchanged.
	 */
	private Bitmap[] baseBitmaps = new Bitmap[res.length];
	private float density;

	public DemoClusterOptionsProvider(Resources resources) {
		for (int i = 0; i < res.length; ++i) {
			baseBitmaps[i] = BitmapFactory.decodeResource(resources, res[i]);
		}

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(resources.getDimension(R.dimen.text_size));
        paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

		density = resources.getDisplayMetrics().density;
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers) {
		int count = markers.size();
		int markersCount = 0;
		int fCount = 0, mCount = 0;
		for (int i = 0; i < count; ++i) {
			Marker m = markers.get(i);
			// getClass().equals matches MarkerFilterData exactly, so markers with other or no data
			// add nothing.
			if(m.getData() != null && m.getData().getClass().equals(MarkerFilterData.class)) {
				MarkerFilterData data = (MarkerFilterData) m.getData();
				markersCount = markersCount + data.f + data.m;
				fCount = fCount + data.f;
				mCount = mCount + data.m;
			}
		}
		// Falls back to the number of markers when no filter counts were found; if f and m are
		// both zero, m counts as 1 so the pie still shows a small slice.
		count = markersCount == 0 ? count : markersCount;
		mCount = fCount == 0 && mCount == 0 ? 1 : mCount;
		
		// Example: data f=2,m=1 and f=1,m=0 gives count 4, mCount 1, perc 25; three markers
		// without data give 1*100/3 = 33.
		int perc = mCount * 100 / count;

		BitmapDescriptor descriptor = cache.get(count + "/" + perc);
		if (descriptor == null) {
			// Takes the first bucket whose bound exceeds count, e.g. 250 stops at index 2 (below
			// 1000) and uses m3.
			for (int i = 0; ; ++i) {
				Bitmap bitmap = baseBitmaps[i];
				if (count < forCounts[i]) {
					Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					String text = String.valueOf(count);
					paint.getTextBounds(text, 0, text.length(), bounds);
					float x = b.getWidth() / 2.0f;
					// bounds.top is negative for text above the baseline, so subtracting it
					// centres the text box vertically.
					float y = (b.getHeight() - bounds.height()) / 2.0f - bounds.top;
					Canvas c = new Canvas(b);
					// The pie is drawn before the text so the count stays on top.
					c = this.createChart(c, perc);
					c.drawText(text, x, y, paint);
					descriptor = BitmapDescriptorFactory.fromBitmap(b);
					cache.put(count + "/" + perc, descriptor);
					break;
				}
			}
		}
		return clusterOptions.icon(descriptor);
	}
	 /**
	  * Draws two wedges, percent and its complement, inside a square of the canvas's larger side
	  * inset by 10dp on every side.
	  */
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
          
        // -90 degrees starts the first wedge at the top, sweeping clockwise.
        int start  = -90;  
        int useDegree = 0;  
        int slicePer;  
        DreamPieChartSegment slice;  
        for(Iterator<DreamPieChartSegment> it = segmentList.iterator(); it.hasNext(); ) {  
            slice = it.next();  
            useDegree += slice.getDegreePercentage();  
              
            // The last wedge also takes the degrees lost to integer division: for 33%, 118 + 241 =
            // 359, so the second wedge sweeps 242 to close the circle.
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
	      
	    /**
	     * Truncates, e.g. 33 gives 118 rather than 118.8.
	     */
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
