// Stand-in, in place of play-services-maps' Polyline: a line on the GoogleMap stand-in, keeping
// the points, colour and width of the PolylineOptions the app gives.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }
}
