package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (Fabric is a crash-reporting service, not served here).
 * with() keeps the kits it was given for the application.
 */
public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), kits);
        }
        return singleton;
    }
}
