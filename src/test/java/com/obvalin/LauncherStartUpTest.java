/*
 * Exercises what LauncherActivity does around login: resuming a saved session, dropping one the
 * server has ended, the outdated-version dialogs, the terms dialog, the mock-location check and an
 * expired billing plan, plus the refresh on VerificationActivity. Server state is arranged and
 * read back directly through AppTestSupport.call, for example ending a session with fleetLogout
 * before the launcher starts. A test may start several activities; every controller goes into
 * started, and closeTheApp tears them all down afterwards. nextScreen and nextDialog wait for the
 * next started intent or for a newly shown dialog.
 */
package com.obvalin;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.signIn;
import static com.obvalin.AppTestSupport.snackbar;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.obvalin.activities.NewAgent;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Start-up checks, login with the saved session, and the expired billing plan, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartUpTest {
    /**
     * Every controller built in a test is appended here so that closeTheApp can destroy it; one
     * removed earlier is skipped there.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The application context from appPointedAtServer, used for the saved token, secure settings
     * and the package manager.
     */
    private Context context;

    @Before
    public void phone() {
        context = AppTestSupport.appPointedAtServer();
    }

    @After
    public void closeTheApp() {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    @Test
    public void theSavedSessionSignsInByItselfToHome() {
        AppTestSupport.signedIn();
        LauncherActivity launcher = start();
        assertEquals(HomeActivity.class.getName(), nextScreen(launcher));
        // With a saved session no LOGIN fragment is ever added.
        assertNull(launcher.getSupportFragmentManager().findFragmentByTag("LOGIN"));
    }

    @Test
    public void aSessionEndedOnTheServerIsForgottenAndTheAppStartsAgainAtSignIn() {
        AppTestSupport.signedIn();
        // The session is ended on the server before launch, so the saved token no longer works.
        call("fleetLogout");
        LauncherActivity launcher = start();
        // The launcher restarts itself with a new intent after clearing the saved token.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent again = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        assertNull(Dependencies.getAccessToken(context));

        // a phone makes the new launcher, then destroys the finished one
        LauncherActivity form = start(again);
        assertTrue(launcher.isFinishing());
        // The old launcher is the first controller in started; removing it here keeps closeTheApp
        // from destroying it twice.
        started.remove(0).pause().stop().destroy();
        assertTrue(form.findViewById(R.id.etPassword).isShown());
        signIn(form, "agent@obvalin.test", "secret123");
        assertEquals(HomeActivity.class.getName(), nextScreen(form));
    }

    @Test
    public void aPendingAgentRefreshesTheStatusAndSeesTheApproval() {
        FleetInfo fleetInfo = NewAgent.signUp();
        // The code the server texted to the new agent's phone is read back and verified before the
        // sign-up template is submitted.
        call("verifyOTP", "otp", AppTestSupport.codeTextedTo(fleetInfo.getPhone()));
        call("submitSignUpTemplate", "template_name", "Agent onboarding", "fields",
                "[{\"label\":\"Driving_Licence\",\"data\":\"http://x/l.pdf\",\"expiry_date\":\"2030-01-01\"},"
                        + "{\"label\":\"Vehicle_Type\",\"data\":\"Car\"},{\"label\":\"Date_Of_Birth\",\"data\":\"1990-05-01\"}]");
        fleetInfo.setRegistration_status(4); // what the phone last heard: waiting for the review
        // VerificationActivity receives the agent's details as an extra keyed by the FleetInfo
        // class name.
        ActivityController<VerificationActivity> screen = Robolectric.buildActivity(VerificationActivity.class,
                new Intent(context, VerificationActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo)).setup();
        started.add(screen);
        assertFalse(screen.get().findViewById(R.id.layoutVerificationSuccessful).isShown());
        // Refresh asks the server again, and the approval layout becomes visible only once its
        // answer arrives.
        screen.get().findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> screen.get().findViewById(R.id.layoutVerificationSuccessful).isShown());
    }

    @Test
    public void anOutdatedAppIsOfferedTheUpdateAndAnUnsupportedOneCannotGoOn() {
        AppTestSupport.signedIn();
        // Set on the package manager before start(), so the launcher reads this version code at
        // start-up.
        installedVersion(4150); // older than the latest, still supported: Cancel goes on
        LauncherActivity launcher = start();
        Dialog offer = nextDialog(null);
        offer.findViewById(R.id.btnCancel).performClick();
        assertEquals(HomeActivity.class.getName(), nextScreen(launcher));

        installedVersion(4000); // below the minimum: only Update, to the store
        launcher = start();
        // Passing the earlier dialog makes sure the new one is not mistaken for it.
        Dialog forced = nextDialog(offer);
        assertEquals("This version is no longer supported. Please update to go on.", text(forced, R.id.tvMessage));
        // A back press leaves the forced-update dialog showing.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forced.findViewById(R.id.btnAction).performClick();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.obvalin.test/app", store.getDataString());
        // Update started exactly one activity, the store page.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void anAgentAgreesToTheTermsBeforeHome() {
        LauncherActivity launcher = start();
        signIn(launcher, "terms@obvalin.test", "secret123");
        // The signing-in dialog shows first, so the wait is for the dialog holding llCheckbox.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.llCheckbox) != null); // past the signing-in dialog
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btnAction).performClick(); // the box is not ticked yet
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.llCheckbox).performClick();
        terms.findViewById(R.id.btnAction).performClick();
        assertEquals(HomeActivity.class.getName(), nextScreen(launcher));
        // After acceptance the server's fleet info records the terms as agreed.
        assertEquals(1, call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info")
                .get(0).getAsJsonObject().get("terms_and_conditions").getAsInt());
    }

    @Test
    public void mockLocationsHoldTheLoginUntilTheyAreTurnedOff() {
        AppTestSupport.signedIn();
        // Mock locations are switched on before the launcher starts, so its start-up check raises
        // the dialog.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        LauncherActivity launcher = start();
        nextDialog(null).findViewById(R.id.btnAction).performClick();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", settings.getAction());
        assertTrue(launcher.btnRefresh.isShown());

        // back from the developer settings with mock locations off: the launcher checks again by itself
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // Delivers the settings screen's result to the launcher, which then checks again without
        // any tap.
        shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(HomeActivity.class.getName(), nextScreen(launcher));
        assertNull(snackbar(launcher));
    }

    @Test
    public void anExpiredPlanStopsTheAppAtRetryOrLogout() {
        String expired = "Your company's billing plan has expired. Please contact your manager.";
        // a phone that keeps an earlier login, its saved session now that of an agent whose plan has run out
        AppTestSupport.signedIn();
        // Replaces the saved token with one whose agent's plan has expired.
        Dependencies.saveAccessToken(context, "seed-token-expired-1002");
        LauncherActivity launcher = start();
        Dialog stop = nextDialog(null);
        assertEquals(expired, text(stop, R.id.tvMessage));
        // The same token is refused by another endpoint too, not just by the token login.
        assertEquals(401, call("getAgentWalletData", "access_token", "seed-token-expired-1002").get("status").getAsInt()); // not only at login
        // Retry is refused again, and a fresh dialog replaces this one.
        stop.findViewById(R.id.btnOk).performClick(); // Retry: refused again
        Dialog again = nextDialog(stop);
        again.findViewById(R.id.btnCancel).performClick(); // Logout
        // Logout restarts the launcher and clears the saved token; the server's answer to the old
        // token is checked next.
        assertEquals(LauncherActivity.class.getName(), nextScreen(launcher));
        assertNull(Dependencies.getAccessToken(context));
        assertEquals(101, call("fleetAccessTokenLogin", "access_token", "seed-token-expired-1002").get("status").getAsInt());

        // without a saved login: the server's message, and the sign-in form stays
        LauncherActivity form = start();
        signIn(form, "expired@obvalin.test", "secret123");
        // The wait is for both the re-enabled sign-in button and the snackbar, so the message is
        // read only after the sign-in has finished.
        waitFor(() -> form.findViewById(R.id.btnSignIn).isClickable() && snackbar(form) != null);
        assertEquals(expired, snackbar(form));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private LauncherActivity start() {
        // A null intent lets Robolectric build the launcher's default start intent.
        return start(null);
    }

    private LauncherActivity start(Intent intent) {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        started.add(controller);
        // Lets the launcher's start-up work run before the test looks at it.
        AppTestSupport.idle();
        return controller.get();
    }

    private void installedVersion(int versionCode) {
        // Changes the versionCode of the app's own installed package info, which the launcher
        // reads at start.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = versionCode;
    }

    private static String nextScreen(LauncherActivity launcher) {
        // A one-element array lets the lambda keep the intent; getNextStartedActivity removes each
        // intent it returns, so every call sees a later one.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private static Dialog nextDialog(Dialog before) {
        // The previous dialog is compared by identity, so a different dialog that is showing
        // counts as the next one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
