/*
 * Request body with a latitude and longitude, a user id, a whole-number distance and paging
 * values; it has only setters, so nothing in the class reads its fields back.
 */
package it.quanoto.app.beans;

public class ShoutRequest {

	private double lat;
	private double lng;
	private String userID;
	private int distance;
	private int page;
	private int pageSize;

	public void setLat(double lat) {
		this.lat = lat;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
