// Stand-in for Google Play services maps' BitmapDescriptor (com.google.android.gms:play-services-maps).
// Tests can read which drawable a marker got (0 for a bitmap).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
