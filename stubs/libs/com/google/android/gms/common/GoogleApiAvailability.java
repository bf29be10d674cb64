// Stand-in, in place of play-services-base's GoogleApiAvailability: the Google Play services
// program isn't on this machine, but the services this app uses (map, location fixes) are here
// as stand-ins, so it reports them present once the manifest names the services version, as the
// real check demands. The rest comes from the served GoogleApiAvailabilityLight.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (metaData == null || !metaData.containsKey("com.google.android.gms.version")) {
            throw new GooglePlayServicesMissingManifestValueException();
        }
        return ConnectionResult.SUCCESS;
    }

    /** A dialog naming the error; its button starts the resolution when there is one. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode));
        Intent resolution = getErrorResolutionIntent(activity, errorCode, "d");
        if (resolution != null) {
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> activity.startActivityForResult(resolution, requestCode));
        }
        return builder.create();
    }
}
