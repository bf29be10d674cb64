/*
 * Checks how Config.getServerUrl picks a server. With no mode chosen it returns the APP mode URL,
 * and a manual URL saved under obvalin_app_manual_mode is ignored until the mode is set to MANUAL.
 */
package com.obvalin.appdata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigTest {

    @Test
    public void serverUrlIsTheManualServerOnlyInManualMode() {
        Context context = RuntimeEnvironment.getApplication();
        // a release build with nothing chosen talks to the live server
        assertEquals(com.obvalin.appdata.Config.AppMode.APP.getServerUrl(),
                com.obvalin.appdata.Config.getServerUrl(context));

        // Saving the manual URL alone changes nothing; the next assert shows the APP URL is still
        // returned.
        Prefs.with(context).save("obvalin_app_manual_mode", "http://127.0.0.1:8080/");
        assertEquals(com.obvalin.appdata.Config.AppMode.APP.getServerUrl(),
                com.obvalin.appdata.Config.getServerUrl(context));

        com.obvalin.appdata.Config.setAppMode(context, "MANUAL");
        assertEquals("http://127.0.0.1:8080/", com.obvalin.appdata.Config.getServerUrl(context));
    }
}
