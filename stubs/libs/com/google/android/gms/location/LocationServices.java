// Stand-in, in place of play-services-location's LocationServices: hands out the
// FusedLocationProviderClient stand-in, which takes its fixes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
