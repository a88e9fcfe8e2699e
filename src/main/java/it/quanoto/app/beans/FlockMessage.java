/*
 * Adds a readable and settable username to Message and is the base that EventMessage extends.
 */
package it.quanoto.app.beans;

public class FlockMessage extends Message {

	private static final long serialVersionUID = 1232147064678614375L;
	private String username;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
