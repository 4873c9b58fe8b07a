// Stand-in for Google Places SDK's RectangularBounds (com.google.android.libraries.places:places).
// A location bias; the stand-in widget gets its places from tests, so it does not read it.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class RectangularBounds {
    private RectangularBounds() {
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        // Both corners are dropped, unlike the real class.
        return new RectangularBounds();
    }
}
