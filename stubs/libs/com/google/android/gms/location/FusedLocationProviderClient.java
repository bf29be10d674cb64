// Stand-in, in place of play-services-location's FusedLocationProviderClient: the fused location
// provider runs in Google Play services, which isn't here. Fixes come from Android's
// LocationManager (GPS for high accuracy, else the network provider) and reach the caller's
// PendingIntent as a LocationResult, the way Play services delivers them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES";

    private final Context context;
    private final LocationManager locationManager;
    private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A new request for the same PendingIntent replaces the old one. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        removeLocationUpdates(callbackIntent);
        // Every priority other than high accuracy, passive included, uses the network provider
        // here. Request settings besides the interval and the minimum distance, such as a maximum
        // number of updates, are ignored, whereas the fused provider in Play services honours
        // them.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = location -> {
            Intent fix = new Intent();
            SafeParcelableSerializer.serializeToIntentExtra(
                    LocationResult.create(Collections.singletonList(location)), fix, EXTRA_LOCATION_RESULT);
            try {
                callbackIntent.send(context, 0, fix);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(callbackIntent);
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, request.getIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, Looper.getMainLooper());
        } catch (IllegalArgumentException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, e.getMessage())));
        }
        listeners.put(callbackIntent, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        LocationListener listener = listeners.remove(callbackIntent);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
