/*
 * Gathers filter settings: four string fields, an Anni range in eta, a SheepFilter array, a point
 * as lat and lng doubles, and an int distance. All are set through setters. Unset numbers stay 0,
 * so a missing distance reads as 0 and a missing point as 0,0.
 */
package it.quanoto.app.beans;

public class LocalFilter {

	private String sesso;
	private String nazionalita;
	private String situazionesentimentale;
	private String orientamentosessuale;
	private Anni eta;
	private SheepFilter[] filters;
	private double lat;
	private double lng;
	private int distance;

	public void setSesso(String sesso) {
		this.sesso = sesso;
	}
	public void setNazionalita(String nazionalita) {
		this.nazionalita = nazionalita;
	}
	public void setSituazionesentimentale(String situazionesentimentale) {
		this.situazionesentimentale = situazionesentimentale;
	}
	public void setOrientamentosessuale(String orientamentosessuale) {
		this.orientamentosessuale = orientamentosessuale;
	}
	public void setEta(Anni eta) {
		this.eta = eta;
	}
	public void setFilters(SheepFilter[] filters) {
		// Stores the array reference, so later changes to the caller's array show through.
		this.filters = filters;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
}
