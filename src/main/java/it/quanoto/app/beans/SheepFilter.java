/*
 * Mutable holder for a single filter name, with one getter and one setter.
 */
package it.quanoto.app.beans;

public class SheepFilter {

	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
