package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: a new agent signs up from the login screen's link. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private SignUpActivity activity;

    @Before
    public void open() {
        AppTestSupport.appPointedAtServer();
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    private void fill(String user, String email, String phone, String password, String confirm) {
        int[] ids = {R.id.metUserName, R.id.metFirstName, R.id.metLastName, R.id.metEmail, R.id.metPhone, R.id.metPassword, R.id.metConfirmPassword};
        String[] values = {user, "Sam", "Lee", email, phone, password, confirm};
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        activity.findViewById(R.id.btnSignUp).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void signingUpCreatesTheAccountAndOpensTheCodeCheck() {
        fill("sam_lee", "sam.lee@obvalin.test", "5550123456", "secret99", "secret99");
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        assertEquals(OTPActivity.class.getName(), next[0].getComponent().getClassName());
        FleetInfo fleetInfo = next[0].getParcelableExtra(FleetInfo.class.getName());
        assertEquals(2, fleetInfo.getRegistration_status());
        JsonObject login = AppTestSupport.call("fleetLogin", "email", "sam.lee@obvalin.test", "password", "secret99");
        assertEquals(200, login.get("status").getAsInt());
        assertEquals("Sam Lee", login.getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void eachBadFieldIsFlaggedAndNothingIsSent() {
        String ok = "5550123456";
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
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(201, AppTestSupport.call("fleetLogin", "email", "a@b.test", "password", "secret99").get("status").getAsInt());
    }

    @Test
    public void anEmailAlreadyRegisteredShowsTheServersMessage() {
        fill("alex_r", "agent@obvalin.test", "5550123456", "secret99", "secret99");
        AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity) != null);
        assertEquals("This e-mail is already registered", AppTestSupport.snackbar(activity));
        assertEquals(Restring.getString(activity, R.string.sign_up), ((TextView) activity.findViewById(R.id.btnSignUp)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
