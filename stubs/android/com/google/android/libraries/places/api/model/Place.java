// Stand-in for Google Places SDK's Place (com.google.android.libraries.places:places).
// Tests make one with the constructor and hand it to AutocompleteSupportFragment.selectPlace.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { ID, NAME, LAT_LNG }

    private final String name;
    private final LatLng latLng;

    /** Stand-in only (tests): a place as the autocomplete widget would return it. */
    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
