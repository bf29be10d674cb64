// Stand-in, in place of play-services-maps' Polyline: a line on the GoogleMap stand-in, keeping
// the points of the PolylineOptions the app gives.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }
}
