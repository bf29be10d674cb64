// Stand-in, in place of play-services-basement's ProviderInstaller: on a phone it updates the
// security provider from Google Play services. Here the JVM's security providers are the ones in
// use and there is no newer one to install, so the listener hears of success on the main thread.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }

    public interface ProviderInstallListener {
        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);

        void onProviderInstalled();
    }
}
