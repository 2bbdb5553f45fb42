package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (Fabric is a crash-reporting service, not served here).
 */
public abstract class Kit {
}
