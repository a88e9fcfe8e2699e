/*
 * A listener that is told a number of bytes written.
 */
package it.quanoto.app.network;

public interface InputStreamListenerInterface {
    void wroteBytes(long bytes);
}
