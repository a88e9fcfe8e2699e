/*
 * Holds a user ID, a flock ID and message text; unlike SendMessageRequest it carries no send time.
 */
package it.quanoto.app.beans;

public class SendFlockMessageRequest {

	private String userID;
	private String flockID;
	private String message;

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setFlockID(String flockID) {
		this.flockID = flockID;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
