/*
 * Request bean that pairs a user id with an array of filters, which getFilterList exposes as a
 * list.
 */
package it.quanoto.app.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SheepFilterRequest {
	private String userID;
	private SheepFilter[] filters;
	
	
	



	public String getUserID() {
		return userID;
	}

	

	public void setUserID(String userID) {
		this.userID = userID;
	}



	public SheepFilter[] getFilters() {
		return filters;
	}



	public void setFilters(SheepFilter[] filters) {
		this.filters = filters;
	}



	/**
	 * Never returns null. A missing array gives a new empty list; otherwise it returns a
	 * fixed-size list backed by the array, so writes through that list change filters.
	 */
	public List<SheepFilter> getFilterList() {
		return (this.filters==null ? new ArrayList<SheepFilter>() : Arrays.asList(this.filters));
	}


	
	
}
