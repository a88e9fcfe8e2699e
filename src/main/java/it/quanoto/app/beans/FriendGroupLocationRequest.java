/*
 * Request bean that carries only a friends group identifier, with no other data or checks.
 */
package it.quanoto.app.beans;

public class FriendGroupLocationRequest {

	private String friendsgroupID;

	
	public String getFriendsgroupID() {
		return friendsgroupID;
	}

	public void setFriendsgroupID(String friendsgroupID) {
		this.friendsgroupID = friendsgroupID;
	}

	
}
