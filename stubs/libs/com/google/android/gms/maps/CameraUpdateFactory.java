// Stand-in, in place of play-services-maps' CameraUpdateFactory (which needs Google Play
// services): the camera moves the app asks for, in the Web Mercator projection Google Maps uses
// (256 dp world at zoom 0, zoom 2 to 21).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((from, view) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((from, view) -> new CameraPosition(target, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((from, view) -> new CameraPosition(target, clamp(zoom), from.tilt, from.bearing));
    }

    /** Moves the camera by the given screen pixels. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate((from, view) -> {
            double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, from.zoom);
            double x = x(from.target.longitude) + xPixel / world;
            double y = y(from.target.latitude) + yPixel / world;
            LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
            return new CameraPosition(target, from.zoom, from.tilt, from.bearing);
        });
    }

    /** Centres the bounds at the highest zoom that shows them inside the map less the padding; no tilt or bearing. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, view) -> {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occurred for the map view.");
            }
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double width = (lngSpan < 0 ? lngSpan + 360 : lngSpan) / 360;
            double height = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
            double world = 256 * view.getResources().getDisplayMetrics().density;
            double zoom = Math.min(log2((view.getWidth() - 2.0 * padding) / (world * width)),
                    log2((view.getHeight() - 2.0 * padding) / (world * height)));
            return new CameraPosition(bounds.getCenter(), clamp(zoom), 0, 0);
        });
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(double zoom) {
        return (float) (zoom > MAX_ZOOM ? MAX_ZOOM : zoom >= MIN_ZOOM ? zoom : MIN_ZOOM);
    }
}
