/*
 * Names a user and a flock and asks for one page of messages of a given size.
 */
package it.quanoto.app.beans;

public class FlockMessagesRequest {

	private String userID;
	private String flockID;
	private int page;
	private int pageSize;

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setFlockID(String flockID) {
		this.flockID = flockID;
	}
	/**
	 * Page and pageSize are plain ints with no range check, so zero or negative values pass
	 * through unchanged.
	 */
	public void setPage(int page) {
		this.page = page;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
