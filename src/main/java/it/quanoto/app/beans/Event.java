/*
 * Holds one event's data, read through getters: ID, texts, logo, address, start and end dates as
 * strings, a type and a Loc position. The youarein flag is the only field with a setter, so
 * callers can mark it after the rest is loaded.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class Event implements Serializable {

	/**
	 * A fixed id lets Java serialization read stored Event objects after fields are added or
	 * removed.
	 */
	private static final long serialVersionUID = 2028566040069823067L;
	private String _id;
	private String title;
	private String description;
	private String logo;
	private String address;
	private String startDate;
	private String endDate;
	private String type;
	private Loc loc;
	private boolean youarein;

	public String get_id() {
		return _id;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public String getLogo() {
		return logo;
	}
	public String getAddress() {
		return address;
	}
	public String getStartDate() {
		return startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public String getType() {
		return type;
	}
	public Loc getLoc() {
		return loc;
	}
	public boolean isYouarein() {
		return youarein;
	}
	public void setYouarein(boolean youarein) {
		this.youarein = youarein;
	}
}
