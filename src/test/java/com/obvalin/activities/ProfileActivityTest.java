package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowDialog;

/** J34: the profile and its edits; J35: logging out from it. An agent of its own, as both change the account. */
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
        return String.valueOf(field(id).getError());
    }

    private void save(String name, String phone, String... passwords) {
        field(R.id.metName).setText(name);
        field(R.id.metPhone).setText(phone);
        int[] ids = {R.id.metPassword, R.id.metNewPassword, R.id.metRetypePassword};
        for (int i = 0; i < passwords.length; i++) field(ids[i]).setText(passwords[i]);
        activity.findViewById(R.id.btnDoneEditing).performClick();
    }

    private static JsonObject onServer() {
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject();
    }

    @Test
    public void theAgentsDetailsAreShownAndAnEditedNameAndPhoneReachTheServer() {
        assertEquals(fleetInfo.getName(), field(R.id.metName).getText().toString());
        assertEquals(fleetInfo.getEmail(), field(R.id.metEmail).getText().toString());
        activity.findViewById(R.id.llEdit).performClick();
        save("Sam Rivers", "+49 555 0999");
        AppTestSupport.waitFor(() -> "495550999".equals(field(R.id.metPhone).getText().toString())); // saved: digits only
        assertEquals("Sam Rivers", onServer().get("name").getAsString());
        assertEquals("495550999", onServer().get("phone").getAsString());
    }

    @Test
    public void badEditsAreFlaggedAndThePasswordStays() {
        activity.findViewById(R.id.llEdit).performClick();
        save(fleetInfo.getName(), "12");
        assertEquals(Restring.getString(activity, R.string.invalid_phone_number), error(R.id.metPhone));
        save(" ", "5550999888");
        assertEquals(Restring.getString(activity, R.string.required), error(R.id.metName));
        save(fleetInfo.getName(), "5550999888", "secret123", "secret123", "secret123");
        assertEquals(Restring.getString(activity, R.string.use_another_password), error(R.id.metRetypePassword));
        save(fleetInfo.getName(), "5550999888", "secret123", "abc", "abc");
        assertEquals(Restring.getString(activity, R.string.password_too_short), error(R.id.metRetypePassword));
        save(fleetInfo.getName(), "5550999888", "secret123", "secret456", "secret457");
        assertEquals(Restring.getString(activity, R.string.password_not_match), error(R.id.metRetypePassword));
        AppTestSupport.idle();
        assertEquals(200, AppTestSupport.call("fleetLogin", "email", fleetInfo.getEmail(), "password", "secret123").get("status").getAsInt());
    }

    @Test
    public void loggingOutEndsTheSessionAtTheServerAndOpensTheLogin() {
        String token = Dependencies.getAccessToken(activity);
        activity.findViewById(com.RescueMate.Driver.R.id.tvLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(101, AppTestSupport.call("fleetAccessTokenLogin", "access_token", token).get("status").getAsInt());
    }
}
