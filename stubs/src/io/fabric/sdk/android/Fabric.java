// Stand-in for Fabric's entry point (the Fabric SDK is not served by any registry): with() only
// notes the kits it is given; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "Kit " + kit.getClass().getSimpleName() + " not started: stand-in");
        }
        return new Fabric();
    }
}
