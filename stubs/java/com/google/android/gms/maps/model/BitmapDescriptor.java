package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (the real maps library binds to the Play services app, which cannot
 * run here): a marker icon; the plain map view draws none, so it keeps nothing of what it was made from.
 */
public final class BitmapDescriptor {
}
