/*
 * Holds a group ID and a user ID, each set through its own setter; no getters are defined.
 */
package it.quanoto.app.beans;

public class AddFriendToGroupRequest {

	private String groupID;
	private String userID;

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
}
