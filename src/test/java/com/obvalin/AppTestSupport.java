package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.model.LoginData;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Prefs;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/** The host's part for tests: the replacement server, the phone's settings, a signed-in agent. */
public final class AppTestSupport {
    private static StubServer server;

    private AppTestSupport() {
    }

    /** A phone starts the app in a new process; Robolectric keeps static state between tests, so what
     *  BaseApplication.onCreate sets once per process is cleared before each test's application starts. */
    public static final class NewProcess implements TestEnvironmentLifecyclePlugin {
        private static boolean started;

        @Override
        public void onSetupApplicationState() {
            if (started) ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            ReflectionHelpers.setStaticField(com.obvalin.utility.Utils.class, "lastClickTime", 0L);
            // a new process has a new AppManager, and no receivers of the last one's screens
            ReflectionHelpers.setStaticField(com.obvalin.appdata.AppManager.class, "instance", null);
            ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
            // nor the last one's location fix in memory
            ReflectionHelpers.setStaticField(com.obvalin.location.LocationUtils.class, "LATITUDE", 0d);
            ReflectionHelpers.setStaticField(com.obvalin.location.LocationUtils.class, "LONGITUDE", 0d);
            // nor a snackbar of the last one's screens that the next one would wait behind
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(NewProcess.class.getClassLoader(),
                    "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
            // nor the file provider's folders of the last one (each test has its own files folder)
            ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
            // nor the last one's notification channels and managers, nor a screen closed, nor its money format
            for (String field : new String[]{"notificationManager", "notificationChannel", "notificationHippoChannel", "notificationHippoManager"})
                ReflectionHelpers.setStaticField(com.obvalin.fcm.MyFirebaseMessagingService.class, field, null);
            com.obvalin.structure.BaseApplication.isKillState = false;
            ReflectionHelpers.setStaticField(com.obvalin.utility.Utils.class, "decimalFormatMoney", null);
            // and its own clients, against a server holding only its seed data
            for (String client : new String[]{"retrofitApi", "retrofitTestApi", "retrofitLocation", "retrofitJungleApi"})
                ReflectionHelpers.setStaticField(RestClient.class, client, null);
            synchronized (AppTestSupport.class) {
                if (server != null) server.stop();
                server = null;
            }
            started = true;
        }
    }

    public static synchronized StubServer server() {
        try {
            if (server == null) server = StubServer.start(0);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Context appPointedAtServer() {
        Context context = RuntimeEnvironment.getApplication();
        String url = server().baseUrl();
        Prefs.with(context).save("obvalin_app_mode", "MANUAL");
        Prefs.with(context).save("obvalin_app_manual_mode", url);
        Prefs.with(context).save("obvalin_maps_api_url", url);
        Prefs.with(context).save("obvalin_storage_url", url);
        Dependencies.saveDeviceToken(context, "robolectric-device-token");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // a phone has been up a while (Robolectric's clock starts at 100 ms; the app's tap guards count from 0)
        if (SystemClock.elapsedRealtime() < 60_000) ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        return context;
    }

    public static LoginData signedIn() {
        Context context = appPointedAtServer();
        try {
            CommonResponse response = RestClient.getApiInterface(context).fleetLogin(new CommonParams.Builder()
                    .add("email", "agent@obvalin.test").add("password", "secret123")
                    .add("device_type", String.valueOf(Dependencies.getDeviceType(context)))
                    .add("device_token", Dependencies.getDeviceToken(context)).build().getMap()).execute().body();
            LoginData loginData = response.toResponseModel(LoginData.class);
            // as LauncherActivity's login closure and LoginDataParser store it; the Home screen it opens is left to the test
            Dependencies.saveLoginData(context, loginData);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new LoginDataParser(activity).parseLoginData(loginData);
            idle();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            return loginData;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Signs in on the start screen as the agent does (password secret123) and gives the screen it opens;
     *  the launcher, finished, is closed as a phone closes it. */
    public static Intent signInOnStartScreen(String email) {
        appPointedAtServer();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        signIn(launcher.get(), email, "secret123");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        launcher.pause().stop().destroy();
        return next[0];
    }

    /** Types the e-mail and password into the launcher's sign-in form and taps Sign in. */
    public static void signIn(LauncherActivity launcher, String email, String password) {
        ((EditText) launcher.findViewById(R.id.etEmail)).setText(email);
        ((EditText) launcher.findViewById(R.id.etPassword)).setText(password);
        launcher.findViewById(R.id.btnSignIn).performClick();
    }

    /** The HTML page the server serves at the URL, fetched as a web view fetches it. */
    public static String htmlPage(String url) {
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("text/html", page.header("Content-Type"));
            return page.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Home as signing in opens it, once it lists the day's tasks and takes taps. */
    public static HomeActivity homeAfterSignIn(String email) {
        Intent next = signInOnStartScreen(email);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    /** The code of the newest text message the server sent to the phone, as its log shows it. */
    public static String codeTextedTo(String phone) {
        String text = null;
        for (String line : server().log()) if (line.startsWith("Text message to " + phone + ":")) text = line;
        assertNotNull("no text message to " + phone, text);
        return text.substring(text.length() - 4);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the newest snackbar the screen shows, once what is due has run, or null. */
    public static String snackbar(Activity activity) {
        idle();
        return newestSnackbar(activity.getWindow().getDecorView(), null);
    }

    private static String newestSnackbar(android.view.View view, String found) {
        if (view.getId() == R.id.snackbar_text) found = ((android.widget.TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                found = newestSnackbar(((android.view.ViewGroup) view).getChildAt(i), found);
        return found;
    }

    public static void waitFor(BooleanSupplier condition) {
        boolean held = condition.getAsBoolean();
        try {
            for (int i = 0; i < 200 && !held; i++) {
                idle();
                Thread.sleep(50);
                held = condition.getAsBoolean();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        assertTrue("the condition did not hold within 10 s", held);
    }

    public static JsonObject call(String method, String... keysAndValues) {
        FormBody.Builder form = new FormBody.Builder();
        String token = Dependencies.getAccessToken(RuntimeEnvironment.getApplication());
        if (token != null) form.add("access_token", token);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) form.add(keysAndValues[i], keysAndValues[i + 1]);
        try {
            String body = new OkHttpClient().newCall(new Request.Builder().url(server().baseUrl() + method)
                    .post(form.build()).build()).execute().body().string();
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
