// Stand-in for Google Places SDK's Places (com.google.android.libraries.places:places).
// Calls no server: it only remembers that it was initialised.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        // The context and key are ignored, though the real call keeps the key.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The app does not use the client, so the stand-in returns none; like the real one it needs initialize first. */
    public static void createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
    }
}
