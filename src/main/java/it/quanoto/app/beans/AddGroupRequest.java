/*
 * Holds a group name, a user ID and an array of SimpleFriend, each set through its own setter.
 */
package it.quanoto.app.beans;

public class AddGroupRequest {

	private String name;
	private String userID;
	private SimpleFriend[] friends;

	public void setName(String name) {
		this.name = name;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	/**
	 * Stores the caller's array itself rather than a copy, so later edits to that array show
	 * through here.
	 */
	public void setFriends(SimpleFriend[] friends) {
		this.friends = friends;
	}
}
