/*
 * Holds two int values, m and f, set by the constructor.
 */
package it.quanoto.app.utils;

public class MarkerFilterData {

    public int m;
    public int f;

    public MarkerFilterData(int m, int f) {
        this.m = m;
        this.f = f;
    }
}
