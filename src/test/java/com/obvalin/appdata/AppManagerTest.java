/*
 * Exercises AppManager under Robolectric's application in four scenarios: ending a session,
 * applying server language strings, uploading a file and reading it back over HTTP, and holding a
 * pushed task offer until its timer runs out. Each test writes state through AppManager and
 * Dependencies and reads it back through the same getters. The upload test must point the app at
 * the test server first, because both the upload and the fetch of the returned URL go there.
 */
package com.obvalin.appdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.NewTask;
import com.obvalin.model.Translation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Obtained through getInstance rather than built per test, and not reset between tests.
     */
    private final AppManager appManager = AppManager.getInstance();

    @Test
    public void endingTheSessionForgetsItAndOpensTheLauncher() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The login payload is parsed from JSON, so FleetInfo is built the way the server response
        // builds it; its one entry is fleet 7 with token "token".
        LoginData loginData = new Gson().fromJson("{\"fleet_info\":[{\"fleet_id\":\"7\",\"access_token\":\"token\"}]}", LoginData.class);
        FleetInfo fleetInfo = loginData.getFleetInfo().get(0);
        // Every store is filled before invalidation, the device token included, so the asserts
        // below can tell which values invalidateSession clears and which it keeps.
        Dependencies.saveLoginData(context, loginData);
        Dependencies.saveAccessToken(context, fleetInfo.getAccess_token());
        Dependencies.saveFleetId(context, fleetInfo.getFleet_id());
        Dependencies.saveFleetInfo(context, fleetInfo);
        Dependencies.saveDeviceToken(context, "device");
        appManager.setFleetInfo(fleetInfo);
        appManager.setLoggedIn(context, true);
        // Confirms the save took effect; otherwise the null checks after invalidation would pass
        // without proving anything.
        assertEquals("7", Dependencies.getFleetInfo(context).getFleet_id());

        // With false as the second argument, invalidateSession still starts the launcher, as the
        // last assert shows.
        appManager.invalidateSession(activity, false);

        assertNull(Dependencies.getAccessToken(context));
        assertNull(Dependencies.getFleetId(context));
        assertNull(Dependencies.getFleetInfo(context));
        assertNull(Dependencies.getLoginData(context));
        assertNull(appManager.getFleetInfo());
        assertFalse(appManager.isLoggedIn(context));
        // the device's own values stay
        assertEquals("device", Dependencies.getDeviceToken(context));
        // Robolectric records started activities instead of launching them, so the next one
        // started from the application context is read back here.
        assertEquals("com.obvalin.LauncherActivity", shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLanguageFromTheServerBecomesTheAgentsLanguage() {
        Translation french = new Translation();
        french.put("loading_text", "Chargement");
        // One call both stores the locale and makes the translation visible to Restring, replacing
        // the resource text for loading_text.
        appManager.setLanguageStrings(context, french, "fr");

        assertEquals("fr", Dependencies.getStringLocale(context));
        assertFalse(appManager.isEnglishLanguage(context));
        assertEquals("Chargement", Restring.getString(context, R.string.loading_text));
    }

    @Test
    public void anUploadedFileComesBackAsTheUrlThatServesIt() throws Exception {
        AppTestSupport.appPointedAtServer();
        // The file name contains a space, so the returned URL must still resolve to the same bytes
        // when fetched.
        File file = new File(context.getCacheDir(), "signature one.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        String[] uploaded = upload(file.getPath());
        assertNull(uploaded[1]);
        assertTrue(uploaded[0].contains("/obvalin/task_images/"));
        // Fetching the URL with a plain OkHttp client proves the bytes were stored, not just that
        // a URL string came back.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(uploaded[0]).build()).execute().body().bytes();
        assertArrayEquals(new byte[]{1, 2, 3}, served);

        // a file that is not there is an error, not an upload
        uploaded = upload(new File(context.getCacheDir(), "gone.png").getPath());
        // A missing file ends in onError with the app's own resource message, and onUploaded is
        // never called.
        assertNull(uploaded[0]);
        assertEquals(context.getString(R.string.problem_in_fetching_image), uploaded[1]);
    }

    @Test
    public void aPushedOfferJoinsTheOffersAndIsDroppedWhenItsTimeRunsOut() {
        // Flag 1 with one job whose time_left_in_seconds is 30, parsed into an AppNotification as
        // a push would deliver it.
        AppNotification push = new Gson().fromJson("{\"flag\":\"1\",\"jobs\":[{\"job_id\":\"11\",\"time_left_in_seconds\":30}]}", AppNotification.class);
        assertTrue(appManager.setNewTaskInGlobalTaskFromNotification(push));
        assertTrue(appManager.isNewTaskAvailable());
        NewTask offer = appManager.getGlobalNewTaskData().getNewTasks().get(0).get(0);
        assertEquals(30, appManager.getTimeLeftInSeconds(offer));

        // Moving the push time 31 seconds back leaves 30 - 31 = -1 seconds, which
        // getTimeLeftInSeconds reports as 0 rather than a negative value.
        offer.setPush_time(System.currentTimeMillis() - 31_000);
        assertEquals(0, appManager.getTimeLeftInSeconds(offer));
        // startTaskTimer posts its work to the main looper; idling the looper runs it, and the
        // expired offer is removed from the global list.
        appManager.startTaskTimer(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(appManager.getGlobalNewTaskData().getNewTasks().isEmpty());
        // a push without tasks leaves the offers to the home screen's refresh
        assertFalse(appManager.setNewTaskInGlobalTaskFromNotification(new AppNotification()));
    }

    /**
     * Runs updateImage and waits until a callback fires; slot 0 holds the URL, slot 1 the error,
     * and the unused slot stays null.
     */
    private String[] upload(String path) {
        String[] result = new String[2];
        appManager.updateImage(context, path, Constants.AWSFolder.TASK_IMAGES, new AWSUploadListener() {
            @Override
            public void onUploaded(String url) {
                result[0] = url;
            }

            @Override
            public void onError(String error) {
                result[1] = error;
            }
        });
        // The upload finishes asynchronously, so the helper polls until either slot is filled.
        AppTestSupport.waitFor(() -> result[0] != null || result[1] != null);
        return result;
    }
}
