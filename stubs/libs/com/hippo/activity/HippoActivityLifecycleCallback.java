// Stand-in for the Hippo chat SDK's HippoActivityLifecycleCallback (com.hippochat:hippo, not
// served here): registered with the app's activities; the chat stand-in has no use for them.
package com.hippo.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class HippoActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new HippoActivityLifecycleCallback());
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
