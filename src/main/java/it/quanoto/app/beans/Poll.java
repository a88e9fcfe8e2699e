/*
 * Serializable tally of three integer counts named ok, bah and ko. Each is read and replaced
 * independently, with no checks.
 */
package it.quanoto.app.beans;

import java.io.Serializable;

public class Poll implements Serializable{
	private int ok;
	private int bah;
	private int ko;
	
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

	
}
