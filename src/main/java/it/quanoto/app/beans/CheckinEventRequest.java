/*
 * Pairs an event ID with a user ID, both set through setters only.
 */
package it.quanoto.app.beans;

public class CheckinEventRequest {

	private String eventID;
	private String userID;

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
}
