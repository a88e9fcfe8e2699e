/*
 * Pairs a group and a user with a visibility flag, all set through setters. If the flag is never
 * set it stays false.
 */
package it.quanoto.app.beans;

public class GroupVisibilityRequest {

	private String groupID;
	private String userID;
	private boolean visibility;

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}
}
