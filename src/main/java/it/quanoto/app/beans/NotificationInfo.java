/*
 * Holds one notification's time, shout ID, active flag and type, each with a getter and a setter.
 * Type is kept as a plain int, and the nested enum lists the notification kinds.
 */
package it.quanoto.app.beans;

public class NotificationInfo {

	private long time;
	private String shoutId;
	private boolean active;
	private int type;

	public long getTime() {
		return time;
	}
	/**
	 * The value is stored as given, with no unit or range check.
	 */
	public void setTime(long time) {
		this.time = time;
	}
	public String getShoutId() {
		return shoutId;
	}
	public void setShoutId(String shoutId) {
		this.shoutId = shoutId;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	// stored as ordinal in the saved list: keep the order
	public enum Type { NEW_SHOUT, COMMENT_SHOUT, VOTE_SHOUT, VOTE_COMMENT_SHOUT, FOLLOW_SHOUT, FLOCK_MESSAGE, NEW_EVENT }
}
