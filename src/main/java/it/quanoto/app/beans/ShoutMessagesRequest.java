/*
 * Request body naming a user and a shout, plus the page number and page size to fetch; it has
 * setters and no getters.
 */
package it.quanoto.app.beans;

public class ShoutMessagesRequest {

	private String userID;
	private String shoutID;
	private int page;
	private int pageSize;

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setShoutID(String shoutID) {
		this.shoutID = shoutID;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
