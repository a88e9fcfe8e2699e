/*
 * Extends SendShoutComment with an event identifier and an image flag, and inherits the user id,
 * shout id and message fields.
 */
package it.quanoto.app.beans;

public class SendEventMessage extends SendShoutComment{
	private String eventID;
	private boolean haveimage;
	public String getEventID() {
		return eventID;
	}
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	public boolean isHaveimage() {
		return haveimage;
	}
	public void setHaveimage(boolean haveimage) {
		this.haveimage = haveimage;
	}
	
	
}
