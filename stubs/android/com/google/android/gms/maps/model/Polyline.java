// Stand-in for Google Play services maps' Polyline (com.google.android.gms:play-services-maps).
// Made by GoogleMap.addPolyline; remove() takes it off that map's polyline list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> shownOn;
    private final PolylineOptions options;

    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.shownOn = shownOn;
        this.options = options;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }

    public List<LatLng> getPoints() {
        return options.points;
    }
}
