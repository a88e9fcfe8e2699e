package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Maps' MapsInitializer (the real one loads the maps code from the Play services app, which
 * cannot run here). The in-memory map needs nothing loaded.
 */
public final class MapsInitializer {

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
