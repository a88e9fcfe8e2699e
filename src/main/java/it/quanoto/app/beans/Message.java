/*
 * Serializable bean for one message: the user id, text, send time and type are stored as strings,
 * alongside a sending flag.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class Message implements Serializable{

	private static final long serialVersionUID = -4080017018873710079L;
	
	private String userID;
	private String text;
	private String sendDateTime;
	/**
	 * Starts false, so a newly constructed message is not marked as sending until setSending(true)
	 * is called.
	 */
	private boolean sending=false;
	private String type;
	
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getSendDateTime() {
		return sendDateTime;
	}
	public void setSendDateTime(String sendDateTime) {
		this.sendDateTime = sendDateTime;
	}
	public boolean isSending() {
		return sending;
	}
	public void setSending(boolean sending) {
		this.sending = sending;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
	
}
