/*
 * Names a user and a group and asks for one page of that group's messages of a given size.
 */
package it.quanoto.app.beans;

public class GroupMessagesRequest {

	private String userID;
	private String groupID;
	private int page;
	private int pageSize;

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	/**
	 * Page and pageSize take any int, including zero or negatives; nothing here checks them.
	 */
	public void setPage(int page) {
		this.page = page;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
