/*
 * Holds a user's profile as plain strings (username, email, telefono, sesso, orientamentosessuale,
 * situazionesentimentale, nazionalita, datanascita) plus an array of SheepFilter entries. Every
 * string field except _id has both getter and setter, while _id and filters can only be read here.
 * No value is parsed or checked, so datanascita is kept exactly as it was given.
 */
package it.quanoto.app.beans;

public class Utente {

	private String _id;
	private String username;
	private String email;
	private String telefono;
	private String sesso;
	private String orientamentosessuale;
	private String situazionesentimentale;
	private String nazionalita;
	private String datanascita;
	/**
	 * getFilters returns this array itself, so callers share it and can change its elements in
	 * place.
	 */
	private SheepFilter[] filters;

	public String get_id() {
		return _id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getTelefono() {
		return telefono;
	}
	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}
	public String getSesso() {
		return sesso;
	}
	public void setSesso(String sesso) {
		this.sesso = sesso;
	}
	public String getOrientamentosessuale() {
		return orientamentosessuale;
	}
	public void setOrientamentosessuale(String orientamentosessuale) {
		this.orientamentosessuale = orientamentosessuale;
	}
	public String getSituazionesentimentale() {
		return situazionesentimentale;
	}
	public void setSituazionesentimentale(String situazionesentimentale) {
		this.situazionesentimentale = situazionesentimentale;
	}
	public String getNazionalita() {
		return nazionalita;
	}
	public void setNazionalita(String nazionalita) {
		this.nazionalita = nazionalita;
	}
	public String getDatanascita() {
		return datanascita;
	}
	public void setDatanascita(String datanascita) {
		this.datanascita = datanascita;
	}
	public SheepFilter[] getFilters() {
		return filters;
	}
}
