package com.google.android.gms.appindexing;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services' App Indexing API (Play services is a service app of the
 * device, not served here). It keeps the app URIs of the views that are open.
 */
public class AppIndexApi {
    private final Set<Uri> openViews = new HashSet<Uri>();

    public void start(GoogleApiClient client, Action action) {
        openViews.add(action.getAppUri());
    }

    public void end(GoogleApiClient client, Action action) {
        openViews.remove(action.getAppUri());
    }
}
