/*
 * Tests sign-up from SignUpActivity against the server. One test goes through to the texted code
 * and the verification screen, another checks that a new agent sees only empty money screens, and
 * two check validation and the server's refusal. fill() types all seven fields, taps Sign Up and
 * idles, so each call is one complete attempt. Results are read from the started intents, the
 * field errors, the snackbar and direct server calls.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** A new agent signs up from the login screen's link; verified with the code the server texted; the new agent's own money screens. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private SignUpActivity activity;

    @Before
    public void open() {
        // The app is pointed at the server but nobody is signed in, as when sign-up is opened from
        // the login screen.
        AppTestSupport.appPointedAtServer();
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    private void fill(String user, String email, String phone, String password, String confirm) {
        int[] ids = {R.id.metUserName, R.id.metFirstName, R.id.metLastName, R.id.metEmail, R.id.metPhone, R.id.metPassword, R.id.metConfirmPassword};
        // The values line up with ids by position; first and last names are always Sam and Lee.
        String[] values = {user, "Sam", "Lee", email, phone, password, confirm};
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        activity.findViewById(R.id.btnSignUp).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void signingUpCreatesTheAccountAndTheTextedCodeVerifiesThePhone() {
        fill("sam_lee", "sam.lee@obvalin.test", "5550123456", "secret99", "secret99");
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(OTPActivity.class.getName(), next[0].getComponent().getClassName());
        FleetInfo fleetInfo = next[0].getParcelableExtra(FleetInfo.class.getName());
        // A new account starts at registration status 2, the code step.
        assertEquals(2, fleetInfo.getRegistration_status());
        JsonObject login = AppTestSupport.call("fleetLogin", "email", "sam.lee@obvalin.test", "password", "secret99");
        assertEquals(200, login.get("status").getAsInt());
        // The server stores the name as first and last joined by a space.
        assertEquals("Sam Lee", login.getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject().get("name").getAsString());

        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, next[0]).setup().get();
        // Reuses the OTP test's typing; the fourth digit submits the code.
        OTPActivityTest.type(otp, AppTestSupport.codeTextedTo(fleetInfo.getPhone()));
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(otp).peekNextStartedActivity()) != null);
        assertEquals(VerificationActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aNewAgentsMoneyScreensShowOnlyTheirOwn() {
        // Gives the seed agent a point on today's path, so the empty path checked at the end shows
        // the new agent does not see another agent's path.
        AppTestSupport.call("updateFleetLocation", "access_token", "seed-token-agent-1001", // the seed agent's path of today
                "location", "[{\"lat\":52.51,\"lng\":13.39,\"tm_stmp\":" + System.currentTimeMillis() + "}]");
        NewAgent.signUp();
        AgentWalletActivity wallet = Robolectric.buildActivity(AgentWalletActivity.class).setup().get();
        // The shimmer placeholder goes away once the wallet has loaded.
        AppTestSupport.waitFor(() -> wallet.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        assertEquals("0.00", ((TextView) wallet.findViewById(R.id.tvWalletBalanceValue)).getText().toString());
        assertEquals("0.00", ((TextView) wallet.findViewById(R.id.tvCreditBalanceValue)).getText().toString());

        // the side menu opens Stripe's form for an agent with no account (Stripe status 3)
        Intent intent = new Intent().putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo())
                .putExtra("is_from_side_menu", true).putExtra("button_type", 1);
        StripeActivity stripe = Robolectric.buildActivity(StripeActivity.class, intent).setup().get();
        // The message is expected from the server because the new agent has no Stripe account.
        AppTestSupport.waitFor(() -> "No Stripe account is registered".equals(AppTestSupport.snackbar(stripe)));
        assertEquals(View.VISIBLE, stripe.findViewById(R.id.llStripeTnc).getVisibility());
        // The Stripe form starts empty, with nothing filled in from another agent.
        assertEquals("", ((TextView) stripe.findViewById(R.id.metFirstName)).getText().toString());

        // 201 means no payout details are stored for this agent.
        assertEquals(201, AppTestSupport.call("getPaytmDetails").get("status").getAsInt());
        assertEquals(0, AppTestSupport.call("getPathForDate", "date", LocalDate.now().toString())
                .getAsJsonObject("data").getAsJsonArray("pathHistory").size());
    }

    @Test
    public void eachBadFieldIsFlaggedAndNothingIsSent() {
        String ok = "5550123456";
        // Each attempt makes exactly one field bad and keeps the others valid, so only that
        // field's error is checked.
        fill("sa", "a@b.test", ok, "secret99", "secret99");
        assertEquals(Restring.getString(activity, R.string.username_vaildation), error(R.id.metUserName));
        fill("sam_x", "a@b", ok, "secret99", "secret99");
        assertEquals(Restring.getString(activity, R.string.please_enter_valid_email_text), error(R.id.metEmail));
        fill("sam_x", "a@b.test", "12", "secret99", "secret99");
        assertEquals(Restring.getString(activity, R.string.invalid_phone_number), error(R.id.metPhone));
        fill("sam_x", "a@b.test", ok, "abc", "abc");
        assertEquals(Restring.getString(activity, R.string.password_too_short), error(R.id.metPassword));
        fill("sam_x", "a@b.test", ok, "secret99", "secret98");
        assertEquals(Restring.getString(activity, R.string.password_not_match), error(R.id.metConfirmPassword));
        // No screen was started by any of the rejected attempts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(201, AppTestSupport.call("fleetLogin", "email", "a@b.test", "password", "secret99").get("status").getAsInt());
    }

    @Test
    public void anEmailAlreadyRegisteredShowsTheServersMessage() {
        // The e-mail of an account that already exists on the server, so the server refuses the
        // sign-up.
        fill("alex_r", "agent@obvalin.test", "5550123456", "secret99", "secret99");
        AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity) != null);
        assertEquals("This e-mail is already registered", AppTestSupport.snackbar(activity));
        // The button's label must be back to Sign Up after the refused request.
        assertEquals(Restring.getString(activity, R.string.sign_up), ((TextView) activity.findViewById(R.id.btnSignUp)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Keeps null as null, so a field without an error does not compare equal to the text
        // "null".
        return error == null ? null : error.toString();
    }
}
