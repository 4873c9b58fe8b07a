// Stand-in for Google Play services maps' Dash (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    /**
     * The length is dropped, unlike the real class's length field.
     */
    public Dash(float length) {
    }
}
