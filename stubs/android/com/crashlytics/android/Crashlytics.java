package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (a crash-reporting service, not served here).
 */
public class Crashlytics extends Kit {
}
