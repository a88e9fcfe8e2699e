/*
 * Describes a contact with ID, names, phone, picture, position and three status flags, and gives
 * contacts a display order. Sorting goes through compareTo, which asks the private shownName
 * helper for each side's label.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class Friend implements Serializable, Comparable<Friend> {

	private static final long serialVersionUID = -2881240960942527831L;
	private String userID;
	private String name;
	private String username;
	private String tel;
	private String imageUrl;
	private double lat;
	private double lng;
	private boolean accepted;
	private boolean visible;
	private boolean active;

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUsername() {
		return username;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
	public boolean isAccepted() {
		return accepted;
	}
	public boolean isVisible() {
		return visible;
	}
	public boolean isActive() {
		return active;
	}
	// by the name the lists show (the number when the name is blank), ignoring case
	@Override
	public int compareTo(Friend item) {
		// A null argument counts as equal and returns 0 instead of throwing.
		if(item==null)
			return 0;
		// Case is ignored, so labels "a" and "B" sort a before B.
		return shownName(this).compareToIgnoreCase(shownName(item));
	}
	/**
	 * Picks name unless it is null or only spaces, otherwise tel, and trims the result. If both
	 * are null it returns an empty string, which sorts before any other label. Example: name "  "
	 * and tel " 12" give "12".
	 */
	private static String shownName(Friend f) {
		String s = f.name != null && f.name.trim().length() > 0 ? f.name : f.tel;
		return s == null ? "" : s.trim();
	}
}
