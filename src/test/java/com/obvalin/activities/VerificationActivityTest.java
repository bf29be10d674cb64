package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.model.FleetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up template (registration_status 3) and the acknowledgement of an approved one (7). */
@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {
    private FleetInfo fleetInfo;

    @Before
    public void agentWithAVerifiedPhone() {
        fleetInfo = NewAgent.signUp();
        AppTestSupport.call("verifyOTP", "otp", AppTestSupport.codeTextedTo(fleetInfo.getPhone()));
        fleetInfo.setRegistration_status(3);
    }

    private VerificationActivity open() {
        Intent intent = new Intent(AppTestSupport.appPointedAtServer(), VerificationActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
    }

    static int statusOnServer() {
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info")
                .get(0).getAsJsonObject().get("registration_status").getAsInt();
    }

    @Test
    public void theTemplateFormListsTheRequiredFieldsLeftEmptyAndSendsNothing() {
        VerificationActivity activity = open();
        activity.findViewById(R.id.btnStartVerification).performClick();
        ViewGroup form = activity.findViewById(R.id.llCustomFields);
        AppTestSupport.waitFor(() -> form.getChildCount() == 4);

        activity.findViewById(R.id.btnUploadDocuments).performClick();
        String listed = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(listed, listed.contains("Driving licence") && listed.contains("Vehicle type") && listed.contains("Date of birth"));
        assertFalse(listed.contains("About me"));
        assertEquals(3, statusOnServer());
    }

    @Test
    public void anApprovedAgentAcknowledgesAndGoesHome() {
        AppTestSupport.call("submitSignUpTemplate", "template_name", "Agent onboarding", "fields",
                "[{\"label\":\"Driving_Licence\",\"data\":\"http://x/l.pdf\",\"expiry_date\":\"2030-01-01\"},"
                        + "{\"label\":\"Vehicle_Type\",\"data\":\"Car\"},{\"label\":\"Date_Of_Birth\",\"data\":\"1990-05-01\"}]");
        fleetInfo.setRegistration_status(7);
        VerificationActivity activity = open();
        assertTrue(activity.findViewById(R.id.layoutVerificationSuccessful).isShown());

        activity.findViewById(R.id.btnContinue).performClick();
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(1, statusOnServer());
    }
}
