// Stand-in, in place of play-services-maps' BitmapDescriptorFactory (which needs Google Play
// services): a served BitmapDescriptor that holds the image resource it names.
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
    }
}
