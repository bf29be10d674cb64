// Stand-in, in place of play-services-maps' TileOverlay: a tile overlay (e.g. a heat map) on the
// GoogleMap stand-in, keeping its tile provider until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final TileProvider tileProvider;
    private final List<TileOverlay> mapOverlays;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> mapOverlays) {
        tileProvider = options.getTileProvider();
        this.mapOverlays = mapOverlays;
    }

    public void remove() {
        mapOverlays.remove(this);
    }
}
