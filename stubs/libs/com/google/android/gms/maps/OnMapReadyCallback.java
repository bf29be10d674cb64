// Stand-in, in place of play-services-maps' OnMapReadyCallback: the callback that receives the
// GoogleMap stand-in. Its parameter carries no @NonNull (the served 18.0.2 one does), so both the
// app's `onMapReady(googleMap: GoogleMap)` and HeatMapActivity's `onMapReady(googleMap: GoogleMap?)`
// override it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
