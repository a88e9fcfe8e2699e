/*
 * Request bean that carries three integer counts named ok, bah and ko, plus a user identifier and
 * a shout identifier. It only stores the values it is given.
 */
package it.quanoto.app.beans;

public class PollRequest {

	private int ok;

	private int bah;

	private int ko;

	/**
	 * The field name is capitalised, but the accessors are named getUserID and setUserID.
	 */
	private String UserID;

	private String shoutID;
	
	
	public int getOk() {
		return ok;
	}
	public void setOk(int ok) {
		this.ok = ok;
	}
	public int getBah() {
		return bah;
	}
	public void setBah(int bah) {
		this.bah = bah;
	}
	public int getKo() {
		return ko;
	}
	public void setKo(int ko) {
		this.ko = ko;
	}
	public String getUserID() {
		return UserID;
	}
	public void setUserID(String userId) {
		UserID = userId;
	}
	public String getShoutID() {
		return shoutID;
	}
	public void setShoutID(String shoutID) {
		this.shoutID = shoutID;
	}
	
	
	
}
