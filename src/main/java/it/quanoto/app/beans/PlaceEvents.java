/*
 * Serializable wrapper around a single list of events, which its getter and setter hand over as
 * is.
 */
package it.quanoto.app.beans;

import java.io.Serializable;
import java.util.List;

public class PlaceEvents implements Serializable {

	private List<Event> listEvents;
	
	public List<Event> getListEvents() {
		return listEvents;
	}
	public void setListEvents(List<Event> listEvents) {
		this.listEvents = listEvents;
	}
	
	
}
