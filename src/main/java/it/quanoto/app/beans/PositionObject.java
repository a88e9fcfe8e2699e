/*
 * Holds a position report: battery level, latitude and longitude as doubles, a user ID and a
 * distance, all set through setters only.
 */
package it.quanoto.app.beans;

public class PositionObject {

	private int batLevel;
	private double lat;
	private double lng;
	private String userID;
	private int distance;

	public void setBatLevel(int batLevel) {
		this.batLevel = batLevel;
	}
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
}
