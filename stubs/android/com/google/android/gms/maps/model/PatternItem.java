// Stand-in for Google Play services maps' PatternItem (com.google.android.gms:play-services-maps):
// one dash, dot or gap of a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
}
