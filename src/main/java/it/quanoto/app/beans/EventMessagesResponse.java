/*
 * Serializable holder that pairs a list of event messages with two integer counts. It has no
 * logic, so the list and the counts are whatever the caller set, and the getter returns the stored
 * list itself.
 */
package it.quanoto.app.beans;

import java.io.Serializable;
import java.util.List;

public class EventMessagesResponse implements Serializable{

	private static final long serialVersionUID = -3165542360085160671L;
	private List<EventMessage> messages;
	private int totMessages;
	private int peoplesnumber;

	
	public List<EventMessage> getMessages() {
		return messages;
	}
	public void setMessages(List<EventMessage> messages) {
		this.messages = messages;
	}
	public int getTotMessages() {
		return totMessages;
	}
	public void setTotMessages(int totMessages) {
		this.totMessages = totMessages;
	}
	public int getPeoplesnumber() {
		return peoplesnumber;
	}
	public void setPeoplesnumber(int peoplesnumber) {
		this.peoplesnumber = peoplesnumber;
	}
	
	
}
