/*
 * Holds a user ID and a SimpleFriend array named addressBook, each set through a setter.
 */
package it.quanoto.app.beans;

public class AddressBookRequest {

	private String userID;
	private SimpleFriend[] addressBook;

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setAddressBook(SimpleFriend[] addressBook) {
		// Keeps the caller's array reference, not a copy.
		this.addressBook = addressBook;
	}
}
