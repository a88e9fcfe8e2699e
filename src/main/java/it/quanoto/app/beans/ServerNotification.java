/*
 * Read-only holder for a notification's send time, group id and type, each kept as a plain string.
 */
package it.quanoto.app.beans;

public class ServerNotification {

	private String senddatetime;
	private String groupid;
	private String type;

	public String getSenddatetime() {
		return senddatetime;
	}
	public String getGroupid() {
		return groupid;
	}
	public String getType() {
		return type;
	}
}
