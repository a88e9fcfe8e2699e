/*
 * Serializable holder that pairs a list of flock messages with a total message count and a people
 * count. It matches the event variant field for field and only returns or replaces its fields.
 */
package it.quanoto.app.beans;

import java.io.Serializable;
import java.util.List;

public class FlockMessagesResponse implements Serializable{

	private static final long serialVersionUID = -3165542360088061671L;
	private List<FlockMessage> messages;
	private int totMessages;
	private int peoplesnumber;

	
	public List<FlockMessage> getMessages() {
		return messages;
	}
	public void setMessages(List<FlockMessage> messages) {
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
