// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not the library): no analytics or crash
// reporting runs here, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private Fabric() {
	}

	public static void with(Context context, Kit... kits) {
	}
}
