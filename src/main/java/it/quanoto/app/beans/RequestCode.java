/*
 * Holds prex, telefono and code strings, each set through its own setter; nothing here checks
 * their format.
 */
package it.quanoto.app.beans;

public class RequestCode {

	private String prex;
	private String telefono;
	private String code;

	public void setPrex(String prex) {
		this.prex = prex;
	}
	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
