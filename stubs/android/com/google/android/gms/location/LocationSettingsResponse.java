// Stand-in for Google Play services location's LocationSettingsResponse (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
