// Stand-in for the Zapr SDK base's DefaultValues constants (the real SDK is not served by any
// registry): only the constant the app uses.
package com.zalteza.zaprSdkBase.constants;

/**
 * Fixed values shared with the SDK.
 */
public class DefaultValues {

    /**
     * Root of the store's app-page address; the package name is appended to it.
     */
    public static final String ROOT_PLAY_STORE_DEVICE = "market://details?id=";
}
