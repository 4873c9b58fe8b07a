// Stand-in for Google Play services location's LocationSettingsRequest (com.google.android.gms:play-services-location).
// The stand-in SettingsClient answers from the GPS provider alone, so the request keeps nothing.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
