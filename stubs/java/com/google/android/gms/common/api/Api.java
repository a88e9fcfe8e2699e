package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names a service a GoogleApiClient is built for (the real one binds to the
 * Play services app, which cannot run here).
 */
public final class Api {
}
