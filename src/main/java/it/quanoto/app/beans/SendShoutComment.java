/*
 * Serializable bean that holds a user id, a shout id and message text, each stored exactly as
 * given. SendEventMessage extends it, adding event-specific fields.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class SendShoutComment implements Serializable{

	private static final long serialVersionUID = -3947862573025022344L;
	private String userID;
	private String shoutID;
	/**
	 * The capitalised field is exposed as getMessage and setMessage.
	 */
	private String Message;
	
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
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
	
	
	
}
