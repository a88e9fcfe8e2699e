/*
 * Serializable bean that records a user id, a last group, last update text, a last location and an
 * active flag. Its accessors only read and replace fields, and the capitalised field names are
 * exposed through camel-case accessor names.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class FriendGroupLocation implements Serializable {
	
	private static final long serialVersionUID = -1583547127483774221L;
	
	private String LastGroup;
	private String userID;
	/**
	 * Kept as a String, unlike the long lastUpdate held by FriendGroup.
	 */
	private String LastUpdate;
	private Loc LastLocation;
	private boolean Active;	
	
	public String getLastGroup() {
		return LastGroup;
	}
	public void setLastGroup(String lastGroup) {
		LastGroup = lastGroup;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getLastUpdate() {
		return LastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		LastUpdate = lastUpdate;
	}
	public Loc getLastLocation() {
		return LastLocation;
	}
	public void setLastLocation(Loc lastLocation) {
		LastLocation = lastLocation;
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(boolean active) {
		Active = active;
	}
	
	

}
