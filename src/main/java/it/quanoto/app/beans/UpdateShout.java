/*
 * Serializable bean that holds a user id, a shout id and a description. All three are strings,
 * read and replaced through plain accessors with no validation or derived values.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class UpdateShout implements Serializable{

	private static final long serialVersionUID = -3947862574125022344L;
	private String userID;
	private String shoutID;
	private String description;
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getShoutID() {
		return shoutID;
	}
	public void setShoutID(String shoutID) {
		this.shoutID = shoutID;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	
}
