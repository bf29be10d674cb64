package com.obvalin.retrofit2;

import android.app.Activity;

import com.obvalin.utility.Utils;

import java.lang.ref.WeakReference;

/**
 * An error answer of a call handled by ApiResponseCallback, with the message to show for it.
 */
public class NetworkError {
    private final WeakReference<Activity> weakActivity;
    private final String message;

    NetworkError(Activity activity, String message) {
        this.weakActivity = new WeakReference<>(activity);
        this.message = message;
    }

    /**
     * Shows the message in a snackbar of the given type (1 success, any other value error).
     */
    public void showSnackBar(int type) {
        Utils.snackBar(weakActivity.get(), message, type);
    }
}
