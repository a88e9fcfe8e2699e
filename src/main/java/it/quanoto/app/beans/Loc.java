/*
 * Holds a latitude and a longitude as float, each with a getter and a setter. Float keeps about
 * seven significant digits, fewer than the double fields used in Friend.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class Loc implements Serializable {

	private static final long serialVersionUID = -3640126119824020181L;
	private float lat;
	private float lng;

	public float getLat() {
		return lat;
	}
	public void setLat(float lat) {
		this.lat = lat;
	}
	public float getLng() {
		return lng;
	}
	public void setLng(float lng) {
		this.lng = lng;
	}
}
