// Stand-in for com.google.android.libraries.places.api.Places (Google Places SDK, not available
// here). It only remembers the API key; this app's flavour searches places with its own
// SearchActivity.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }
}
