/*
 * Serializable bean for a named friend group that holds an array of friends plus timestamps, a
 * visibility flag and a distance limit. getFriendList exposes the array as a sorted list, and
 * compareTo orders groups by lastUpdate so that collections of groups can be sorted.
 */
package it.quanoto.app.beans;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FriendGroup implements Serializable, Comparable<FriendGroup> {

	private static final long serialVersionUID = -7751368514470299122L;
	private String name;
	private String imageUrl;
	private String _id;
	private Friend[] friends;
	private String creationdatetime;
	private long lastDownload;
	private boolean visible;
	private int maxDistance;
	private long lastUpdate;

	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getId() {
		return _id;
	}
	public void setId(String _id) {
		this._id = _id;
	}
	public Friend[] getFriends() {
		return friends;
	}
	public void setFriends(Friend[] friends) {
		this.friends = friends;
	}
	/**
	 * Returns null, not an empty list, when no friends array has been set.
	 */
	public List<Friend> getFriendList(){
		if(this.friends==null)
			return null;
		
		// Arrays.asList wraps the array without copying it, so sorting the list below reorders the
		// friends array itself. The returned list cannot grow or shrink.
		List<Friend> friendlist=Arrays.asList(this.friends);		
		try {
			// Sorting uses Friend's natural ordering. Any exception it throws is printed and
			// swallowed, and the list is then returned in whatever order it has at that point.
			Collections.sort(friendlist);		    			    		
		} catch (Exception e2) {
			e2.printStackTrace();
		} 	
		
		return friendlist;
	}	
	public String getCreationdatetime() {
		return creationdatetime;
	}
	public void setCreationdatetime(String creationdatetime) {
		this.creationdatetime = creationdatetime;
	}
	public long getLastDownload() {
		return lastDownload;
	}
	public void setLastDownload(long lastDownload) {
		this.lastDownload = lastDownload;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public int getMaxDistance() {
		return maxDistance;
	}
	public void setMaxDistance(int maxDistance) {
		this.maxDistance = maxDistance;
	}
	public long getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	// most recently updated groups come first
	@Override
	public int compareTo(FriendGroup item) {
		// A null argument compares as equal instead of throwing.
		if(item==null)
			return 0;
		
		// Example: this.lastUpdate 500 against 300 gives -1, so this group sorts before the other.
		// Equal values give 0, and 300 against 500 gives 1.
		if(this.lastUpdate== item.getLastUpdate())
			return 0;
		if(this.lastUpdate> item.getLastUpdate())
			return -1;
		
		return 1;
	}
	
	
}
