/*
 * Serializable holder for a list of messages and an integer total count. The count is set
 * independently, and nothing ties it to the size of the list.
 */
package it.quanoto.app.beans;

import java.io.Serializable;
import java.util.List;

public class GroupMessages implements Serializable{

	private static final long serialVersionUID = -3165542360088061671L;
	private List<Message> messages;
	private int totMessages;
	
	public List<Message> getMessages() {
		return messages;
	}
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}
	public int getTotMessages() {
		return totMessages;
	}
	public void setTotMessages(int totMessages) {
		this.totMessages = totMessages;
	}
	
	
}
