package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api token (Play services is a service app of the device,
 * not served here). It names an API that a GoogleApiClient is built with.
 */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
