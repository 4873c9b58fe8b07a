// Stand-in for Google Play services maps' Dot (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
    }
}
