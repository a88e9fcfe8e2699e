/*
 * Receives progress; ProgressOutputStream reports the percentage of bytes written so far.
 */
package it.quanoto.app.network;

public interface ProgressListener {
    void transferred(float num);
}
