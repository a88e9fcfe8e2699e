/*
 * Holds only a user ID, set through its one setter.
 */
package it.quanoto.app.beans;

public class HomeObject {

	private String userID;

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
