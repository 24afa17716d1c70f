// Stand-in for Crashlytics' Answers kit (analytics and crash reports; the SDK is not served by
// any registry): a kit that reports nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * The analytics kit passed to Fabric.with.
 */
public class Answers extends Kit {
}
