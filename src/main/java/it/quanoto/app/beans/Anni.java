/*
 * Holds a from and a to int, used by LocalFilter as eta; nothing enforces that from is not above
 * to.
 */
package it.quanoto.app.beans;

public class Anni {

	private int from;
	private int to;

	public void setFrom(int from) {
		this.from = from;
	}
	public void setTo(int to) {
		this.to = to;
	}
}
