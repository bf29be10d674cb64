package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Task;
import com.obvalin.utility.Prefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** The start: LauncherActivity inside BaseApplication, logging in against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static StubServer server;
    private ActivityController<LauncherActivity> launcher;

    @BeforeClass
    public static void startServer() throws IOException {
        // the VM a phone runs: Retrofit then answers on the main thread, as there
        System.setProperty("java.vm.name", "Dalvik");
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.with(context).save("obvalin_app_mode", "MANUAL");
        Prefs.with(context).save("obvalin_app_manual_mode", server.baseUrl());
        // what the phone already has: a push token, and mock locations not allowed
        Dependencies.saveDeviceToken(context, "robolectric-device-token");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
    }

    @After
    public void closeTheApp() {
        launcher.pause().stop().destroy();
    }

    @Test
    public void startingTheAppShowsTheLoginScreen() {
        assertTrue(launcher.get().findViewById(R.id.btnSignIn).isShown());
        assertTrue(launcher.get().findViewById(R.id.etPassword).isShown());
    }

    @Test
    public void theSeedAgentSignsInToHomeWithTheServersTasksForTheDay() throws Exception {
        signIn("agent@obvalin.test", "secret123");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launcher.get()).peekNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        try {
            RecyclerView list = home.get().findViewById(R.id.recyclerview);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            Set<String> shown = new TreeSet<>();
            for (Task task : ((TasksAsListAdapter) list.getAdapter()).getTasksList()) shown.add(task.getJob_id());
            assertEquals(serverJobIdsForToday(), shown);
        } finally {
            home.pause().stop().destroy();
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStaysOnTheLoginScreen() throws Exception {
        signIn("agent@obvalin.test", "not-the-password");
        waitFor(() -> snackbarText() != null);
        assertEquals("Incorrect password", snackbarText());
        assertNull(shadowOf(launcher.get()).peekNextStartedActivity());
        assertTrue(launcher.get().findViewById(R.id.btnSignIn).isClickable());
    }

    @Test
    public void anEmptyPasswordIsAskedFor() {
        signIn("agent@obvalin.test", "");
        idle();
        assertEquals(Restring.getString(launcher.get(), R.string.please_enter_password_text), snackbarText());
        assertNull(shadowOf(launcher.get()).peekNextStartedActivity());
    }

    private void signIn(String email, String password) {
        ((EditText) launcher.get().findViewById(R.id.etEmail)).setText(email);
        ((EditText) launcher.get().findViewById(R.id.etPassword)).setText(password);
        launcher.get().findViewById(R.id.btnSignIn).performClick();
    }

    private String snackbarText() {
        TextView text = launcher.get().getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The job ids viewTaskForDate gives the signed-in agent for today. */
    private static Set<String> serverJobIdsForToday() throws IOException {
        FormBody form = new FormBody.Builder()
                .add("access_token", Dependencies.getAccessToken(RuntimeEnvironment.getApplication()))
                .add("date", LocalDate.now().toString())
                .build();
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "viewTaskForDate").post(form).build())
                .execute().body().string();
        Set<String> ids = new TreeSet<>();
        for (JsonElement group : JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("data"))
            for (JsonElement task : group.getAsJsonArray()) ids.add(task.getAsJsonObject().get("job_id").getAsString());
        return ids;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
