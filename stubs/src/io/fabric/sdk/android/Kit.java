// Stand-in for Fabric's Kit base class (the Fabric SDK is not served by any registry).
package io.fabric.sdk.android;

/**
 * A service that Fabric.with starts.
 */
public abstract class Kit {
}
