// Stand-in for Fabric's entry point (the real one starts its kits and talks to Fabric's services,
// which cannot be reached here): the stand-in kits need no starting.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Kit... kits) {
	}
}
