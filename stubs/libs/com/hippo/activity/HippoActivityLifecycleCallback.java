// Stand-in for the Hippo chat SDK's HippoActivityLifecycleCallback (com.hippochat:hippo, not
// served here): follows the app's activities and keeps the one in the foreground.
package com.hippo.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class HippoActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static Activity foreground;

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new HippoActivityLifecycleCallback());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (foreground == activity) {
            foreground = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // only the foreground activity is followed
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // only the foreground activity is followed
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // only the foreground activity is followed
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // only the foreground activity is followed
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // only the foreground activity is followed
    }
}
