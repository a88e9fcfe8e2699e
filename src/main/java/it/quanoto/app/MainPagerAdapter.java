/*
 * Pager adapter with a single page that lazily creates its fragment and keeps created fragments in
 * a list for reuse and later lookup.
 */
package it.quanoto.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import it.quanoto.app.filters.FilterFragment;
import it.quanoto.app.friends.MapFriendFragment;
import it.quanoto.app.menufragments.DemoFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {
	
	private List<Fragment> fragments;
	private DemoFragment mFragment;

		    
		    
	 public MainPagerAdapter(DemoFragment fragment, FragmentManager fm) {
	        super(fm);
	        this.mFragment = fragment; 
	       
	        this.fragments=new ArrayList<Fragment>();
	        
	        
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	
	    	Fragment fragment;
	    	// A fragment is appended at the list's end, so index matches position only when
	    	// positions are first requested in ascending order.
	    	if(position<fragments.size()){
	    		fragment= fragments.get(position);
	    	}else{
	    		if(position>0){
	    			fragment=new FilterFragment();
	    		}else{
	    			fragment=new MapFriendFragment();
	    		}	    		
	    		fragments.add(fragment);	    		
	    	}
	        
	        return fragment;
	    }
	 

		@Override
	    public int getCount() {
	        // With one page only position 0 is requested, giving a MapFriendFragment.
	        return 1;
	    }
		
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	    }
	    
	 /**
	  * Null until getItem has created the first fragment.
	  */
	 public MapFriendFragment getFriendFragment(){    
		 return fragments.size()>0 ? (MapFriendFragment)fragments.get(0) :  null;
	 }
}
