/*
 * Tests ProfileActivity for a freshly signed-up agent, because edits and logout both change the
 * account. Before each test the agent is created and the screen is opened with that agent's
 * record. save() types the fields and taps Done; field() and error() read the views, and
 * onServer() reads the stored agent back from the server. logOut() taps Logout, confirms the
 * dialog and returns the launcher that the profile started.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The profile and its edits; logging out from it. An agent of its own, as both change the account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private FleetInfo fleetInfo;
    private ProfileActivity activity;

    @Before
    public void open() {
        fleetInfo = NewAgent.signUp();
        Intent intent = new Intent(AppTestSupport.appPointedAtServer(), ProfileActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String error(int id) {
        // String.valueOf turns a missing error into the text "null", so any expected message
        // differs from the absence of an error.
        return String.valueOf(field(id).getError());
    }

    /**
     * Only as many password boxes as passwords given are filled; the rest keep whatever an earlier
     * call typed.
     */
    private void save(String name, String phone, String... passwords) {
        field(R.id.metName).setText(name);
        field(R.id.metPhone).setText(phone);
        int[] ids = {R.id.metPassword, R.id.metNewPassword, R.id.metRetypePassword};
        for (int i = 0; i < passwords.length; i++) field(ids[i]).setText(passwords[i]);
        activity.findViewById(R.id.btnDoneEditing).performClick();
    }

    private static JsonObject onServer() {
        // Signs in with the current access token and returns the first agent record the server
        // sends back.
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject();
    }

    @Test
    public void theAgentsDetailsAreShownAndAnEditedNameAndPhoneReachTheServer() {
        assertEquals(fleetInfo.getName(), field(R.id.metName).getText().toString());
        assertEquals(fleetInfo.getEmail(), field(R.id.metEmail).getText().toString());
        // Puts the screen into edit mode so the fields accept changes and Done appears.
        activity.findViewById(R.id.llEdit).performClick();
        save("Sam Rivers", "+49 555 0999");
        // For example, "+49 555 0999" is stored and shown as 495550999.
        AppTestSupport.waitFor(() -> "495550999".equals(field(R.id.metPhone).getText().toString())); // saved: digits only
        assertEquals("Sam Rivers", onServer().get("name").getAsString());
        assertEquals("495550999", onServer().get("phone").getAsString());
    }

    @Test
    public void badEditsAreFlaggedAndThePasswordStays() {
        activity.findViewById(R.id.llEdit).performClick();
        // A two-digit phone is rejected; the name is left valid so only the phone is flagged.
        save(fleetInfo.getName(), "12");
        assertEquals(Restring.getString(activity, R.string.invalid_phone_number), error(R.id.metPhone));
        // A name of only a space counts as missing.
        save(" ", "5550999888");
        assertEquals(Restring.getString(activity, R.string.required), error(R.id.metName));
        // A new password equal to the current one is refused.
        save(fleetInfo.getName(), "5550999888", "secret123", "secret123", "secret123");
        assertEquals(Restring.getString(activity, R.string.use_another_password), error(R.id.metRetypePassword));
        save(fleetInfo.getName(), "5550999888", "secret123", "abc", "abc");
        assertEquals(Restring.getString(activity, R.string.password_too_short), error(R.id.metRetypePassword));
        save(fleetInfo.getName(), "5550999888", "secret123", "secret456", "secret457");
        assertEquals(Restring.getString(activity, R.string.password_not_match), error(R.id.metRetypePassword));
        AppTestSupport.idle();
        // After idling so any pending request has finished, the original password must still sign
        // in.
        assertEquals(200, AppTestSupport.call("fleetLogin", "email", fleetInfo.getEmail(), "password", "secret123").get("status").getAsInt());
    }

    @Test
    public void loggingOutEndsTheSessionAtTheServerAndOpensTheLogin() {
        // Read before logout so the test can check afterwards that the server no longer accepts
        // this token.
        String token = Dependencies.getAccessToken(activity);
        ActivityController<LauncherActivity> launcher = logOut(activity);
        // 101 means the server refuses the token the session used before logout.
        assertEquals(101, AppTestSupport.call("fleetAccessTokenLogin", "access_token", token).get("status").getAsInt());

        // the agent signs in on that form, and logs out again: the next form offers the e-mail, not the password
        AppTestSupport.signIn(launcher.get(), fleetInfo.getEmail(), "secret123");
        AppTestSupport.waitFor(() -> shadowOf(launcher.get()).getNextStartedActivity() != null); // signed in: the agent's next screen
        launcher.pause().stop().destroy(); // finished: a phone destroys it
        Intent intent = new Intent(activity, ProfileActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        // A second logout from a freshly built profile gives the form that the next checks
        // inspect.
        LauncherActivity form = logOut(Robolectric.buildActivity(ProfileActivity.class, intent).setup().get()).get();
        // The e-mail used to sign in is prefilled, and the password box is empty.
        assertEquals(fleetInfo.getEmail(), ((EditText) form.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.etPassword)).getText().toString());
    }

    /** Profile → Logout → Yes, and the launcher that a phone then opens. */
    private static ActivityController<LauncherActivity> logOut(ProfileActivity profile) {
        profile.findViewById(com.RescueMate.Driver.R.id.tvLogout).performClick();
        // Confirms the logout dialog with its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        AppTestSupport.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        // Consumed after the peek so the next logout in the same test finds its own intent.
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup();
        AppTestSupport.idle();
        // isShown needs the button and all its parents visible, which shows the sign-in form is
        // the page displayed.
        assertTrue(launcher.get().findViewById(R.id.btnSignIn).isShown());
        return launcher;
    }
}
