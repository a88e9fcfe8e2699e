/*
 * Pairs a phone number, fixed by the one-argument constructor, with a user id that is set
 * separately through its setter; the no-argument constructor leaves both null.
 */
package it.quanoto.app.beans;

public class SimpleFriend {

	private String tel;
	private String userID;

	public SimpleFriend() {
	}
	public SimpleFriend(String tel) {
		this.tel = tel;
	}

	public String getTel() {
		return tel;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
}
