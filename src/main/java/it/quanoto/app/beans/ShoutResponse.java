/*
 * Serializable snapshot of a shout: id, author, text, timing, location, poll, message count, vote,
 * the messages themselves and status flags. Only the description and the isNew flag can change
 * after creation; every other field is read through its getter.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class ShoutResponse implements Serializable {

	/**
	 * Keeps Java serialization stable across builds of the class; changing it makes instances
	 * serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 919765573471587493L;
	private String _id;
	private String userID;
	private String username;
	private String description;
	private String datetime;
	private int duration;
	private Loc loc;
	private Poll poll;
	private int nmessages;
	private int vote;
	private FlockMessage[] messages;
	private boolean alive;
	private boolean isshoutimage;
	private boolean isNew;

	public String get_id() {
		return _id;
	}
	public String getUserID() {
		return userID;
	}
	public String getUsername() {
		return username;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDatetime() {
		return datetime;
	}
	public int getDuration() {
		return duration;
	}
	public Loc getLoc() {
		return loc;
	}
	public Poll getPoll() {
		return poll;
	}
	public int getNmessages() {
		return nmessages;
	}
	public int getVote() {
		return vote;
	}
	public FlockMessage[] getMessages() {
		return messages;
	}
	public boolean isAlive() {
		return alive;
	}
	public boolean isIsshoutimage() {
		return isshoutimage;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
}
