/*
 * Tests OTPActivity for an agent who has just signed up and still has registration status 2.
 * Before each test a new agent is signed up and the screen is opened with that agent's record. The
 * tests read the texted code through AppTestSupport and type it into the four boxes with type(),
 * which other tests reuse. They then check the next screen, the snackbar and the status the server
 * holds.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The code sent after sign-up (registration_status 2); from this screen: logging out. */
@RunWith(RobolectricTestRunner.class)
public class OTPActivityTest {
    private OTPActivity activity;
    private FleetInfo fleetInfo;

    @Before
    public void open() {
        // A new agent each time, because a successful verification changes the account's status on
        // the server.
        fleetInfo = NewAgent.signUp();
        Intent intent = new Intent(AppTestSupport.appPointedAtServer(), OTPActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        activity = Robolectric.buildActivity(OTPActivity.class, intent).setup().get();
    }

    /** Types the digits into the code's boxes, one a box from the first. */
    static void type(OTPActivity activity, String digits) {
        // Only four boxes exist, so more than four digits would run past the end of ids.
        int[] ids = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        for (int i = 0; i < digits.length(); i++) ((EditText) activity.findViewById(ids[i])).setText(digits.substring(i, i + 1));
    }

    private int statusOnServer() {
        // Signs in with the stored access token and reads the status the server now holds for this
        // agent.
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info")
                .get(0).getAsJsonObject().get("registration_status").getAsInt();
    }

    @Test
    public void theResentCodeVerifiesThePhoneAndOpensDocumentVerification() {
        // The number of entries in the server's log before the resend, so exactly one new text can
        // be checked.
        int texts = AppTestSupport.server().log().size();
        activity.findViewById(R.id.tvResendOTP).performClick();
        AppTestSupport.waitFor(() -> ("A new code was sent to " + fleetInfo.getPhone()).equals(AppTestSupport.snackbar(activity)));
        assertEquals(texts + 1, AppTestSupport.server().log().size());
        type(activity, AppTestSupport.codeTextedTo(fleetInfo.getPhone())); // the fourth digit submits
        Intent[] next = new Intent[1];
        // peek leaves the intent queued, unlike getNextStartedActivity.
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        assertEquals(VerificationActivity.class.getName(), next[0].getComponent().getClassName());
        // Both the record passed to the next screen and the server must show status 3.
        assertEquals(3, ((FleetInfo) next[0].getParcelableExtra(FleetInfo.class.getName())).getRegistration_status());
        assertEquals(3, statusOnServer());
    }

    @Test
    public void aMissingDigitOrAWrongCodeKeepsTheAgentHere() {
        String code = AppTestSupport.codeTextedTo(fleetInfo.getPhone());
        // Only the first two boxes are filled, so Verify has to complain about a missing digit.
        type(activity, code.substring(0, 2));
        activity.findViewById(R.id.btnVerify).performClick();
        AppTestSupport.idle();
        assertEquals(Restring.getString(activity, R.string.verification_code_field_required), AppTestSupport.snackbar(activity));
        // Focus is expected on the first empty box, the third.
        assertTrue(activity.findViewById(R.id.etOTP3).isFocused());

        ((EditText) activity.findViewById(R.id.etOTP3)).setText(code.substring(2, 3));
        ((EditText) activity.findViewById(R.id.etOTP4)).setText(String.valueOf((code.charAt(3) - '0' + 1) % 10)); // one digit off
        // Filling the fourth box submits the code without a tap on Verify, so the test just waits
        // for the server's refusal.
        AppTestSupport.waitFor(() -> "The code is not correct".equals(AppTestSupport.snackbar(activity)));
        // The button's label is expected to be back to Verify once the failed request ends.
        assertEquals(Restring.getString(activity, R.string.verify), ((TextView) activity.findViewById(R.id.btnVerify)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The wrong code must leave the agent's status at 2 on the server.
        assertEquals(2, statusOnServer());
    }
}
