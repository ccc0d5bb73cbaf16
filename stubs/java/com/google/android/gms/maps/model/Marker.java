// A plain stand-in for Google Maps' Marker: keeps the options it was added with; the GoogleMap
// that adds it shows its info window and removes it.
package com.google.android.gms.maps.model;

public abstract class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    protected Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public abstract void showInfoWindow();

    public abstract void remove();
}
