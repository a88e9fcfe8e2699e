package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Circle (the real maps library binds to the Play services app, which cannot run here):
 * a circle added to the map; the plain map view draws none.
 */
public final class Circle {
}
