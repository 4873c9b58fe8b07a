// Stand-in for Google Play services maps' Gap (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /**
     * The length is dropped, unlike the real class's length field.
     */
    public Gap(float length) {
    }
}
