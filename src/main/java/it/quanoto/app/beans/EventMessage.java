/*
 * Extends FlockMessage with an image flag and an image count, both readable but with no setters.
 */
package it.quanoto.app.beans;

public class EventMessage extends FlockMessage {

	private static final long serialVersionUID = -3140943473400112088L;
	private boolean image;
	private int imageNum;

	public boolean isImage() {
		return image;
	}
	public int getImageNum() {
		return imageNum;
	}
}
