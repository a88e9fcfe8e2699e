/*
 * Mutable bean for a flock record: a radius, a people count, an identifier, an integer named __v,
 * a location and two filter fields. All are read and written through plain accessors, with no
 * validation and no derived values; filtered and filterActive are set independently.
 */
package it.quanoto.app.beans;

public class Flock {

	private int radius;
	private int peoplesnumber;
	private String _id;
	private int __v;
	/**
	 * The field has the same name as the type Loc. Inside setLoc, the bare name Loc on the left of
	 * the assignment refers to this field, so the argument is stored here.
	 */
	private Loc Loc;
	private int filtered;
	private boolean filterActive;
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public int getRadius() {
		return radius;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public int getPeoplesnumber() {
		return peoplesnumber;
	}
	public void setPeoplesnumber(int peoplesnumber) {
		this.peoplesnumber = peoplesnumber;
	}
	public int get__v() {
		return __v;
	}
	public void set__v(int __v) {
		this.__v = __v;
	}
	public Loc getLoc() {
		return Loc;
	}
	public void setLoc(Loc loc) {
		Loc = loc;
	}
	public int getFiltered() {
		return filtered;
	}
	public void setFiltered(int filtered) {
		this.filtered = filtered;
	}
	public boolean isFilterActive() {
		return filterActive;
	}
	public void setFilterActive(boolean filterActive) {
		this.filterActive = filterActive;
	}
	
	
}
