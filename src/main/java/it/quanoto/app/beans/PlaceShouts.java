/*
 * Wrapper for a list of shout responses, with no logic beyond its getter and setter.
 */
package it.quanoto.app.beans;

import java.util.List;

public class PlaceShouts {
	private List<ShoutResponse> listShouts;

	public List<ShoutResponse> getListShouts() {
		return listShouts;
	}

	public void setListShouts(List<ShoutResponse> listShouts) {
		this.listShouts = listShouts;
	}
}
