// Stand-in for Fabric's entry point: starts the kits it is given (the real one also talks to
// Fabric's services, which cannot be reached here).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			kit.onStart(context);
		}
	}
}
