// A plain stand-in for Google Maps' CameraUpdate: a new camera position, or bounds to fit into a
// width and height in pixels. The zoom follows the Web Mercator projection, where the whole world
// is 256 * 2^zoom pixels wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.bounds = null;
        this.width = 0;
        this.height = 0;
        this.padding = 0;
    }

    /**
     * A width or height of 0 stands for the map view's own.
     */
    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.position = null;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(int viewWidth, int viewHeight) {
        if (bounds == null) return position;
        // The part of the view left for the bounds; at least one pixel.
        double fitWidth = Math.max(1, (width > 0 ? width : viewWidth) - 2 * padding);
        double fitHeight = Math.max(1, (height > 0 ? height : viewHeight) - 2 * padding);

        // Fractions of the world's width and height, 0 at the west and north edges.
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);

        double zoom = MAX_ZOOM;
        if (east > west) zoom = Math.min(zoom, log2(fitWidth / (256 * (east - west))));
        if (south > north) zoom = Math.min(zoom, log2(fitHeight / (256 * (south - north))));
        zoom = Math.max(0, zoom);

        LatLng center = new LatLng(latitude((north + south) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return CameraPosition.fromLatLngZoom(center, (float) zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
