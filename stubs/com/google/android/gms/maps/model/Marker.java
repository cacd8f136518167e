// Stand-in for the Google Maps SDK (not the real library): see GoogleMap. Titles are always
// drawn, so showInfoWindow has nothing to do.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void showInfoWindow() {
    }
}
