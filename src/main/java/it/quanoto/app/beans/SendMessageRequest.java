/*
 * Holds a user ID, a group ID, message text and a send time, all set through setters.
 */
package it.quanoto.app.beans;

public class SendMessageRequest {

	private String userID;
	private String groupID;
	private String message;
	private String sendDateTime;

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * The send time stays a string, so its format is not parsed or checked here.
	 */
	public void setSendDateTime(String sendDateTime) {
		this.sendDateTime = sendDateTime;
	}
}
