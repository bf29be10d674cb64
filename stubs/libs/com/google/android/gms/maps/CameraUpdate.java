// Stand-in, in place of play-services-maps' CameraUpdate: a move of the GoogleMap stand-in's
// camera, computed from the camera it starts from and the map view's size.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    interface Move {
        CameraPosition apply(CameraPosition from, View mapView);
    }
}
