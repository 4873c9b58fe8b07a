// Stand-in for Google Play services maps' Marker (com.google.android.gms:play-services-maps).
// Made by GoogleMap.addMarker; remove() takes it off that map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.position;
        title = options.title;
        icon = options.icon;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Stand-in only (tests): the icon last set, null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
