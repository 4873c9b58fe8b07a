// Stand-in for Google Play services location's LocationRequest (com.google.android.gms:play-services-location).
// Nothing here tracks the location: the request only goes into a settings check, which does not read it.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is dropped here, and so are the intervals below; the real request keeps them.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
