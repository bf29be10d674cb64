/*
 * Walks the background-check screens under Robolectric: summary, disclosure and authorization.
 * Each document is checked against the HTML the server serves at the URL the WebView loaded, and
 * loading is finished by calling the WebView client by hand. After that, ticking the disclosure
 * box and tapping Next starts the next screen. The first test signs in, goes through all three to
 * Home and finds the agent authorised on the server. The second checks the empty-field errors, and
 * that a refused signature leads back to verification with the server still unauthorised.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The background check's summary, disclosure and authorization, from signing in before the check is authorised. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckActivityTest {
    /** What the WebView does once the document has loaded: the page the server serves at its URL, under the heading. */
    private static void documentLoaded(Activity activity, String heading) {
        WebView web = activity.findViewById(R.id.webDocument);
        String url = shadowOf(web).getLastLoadedUrl();
        // The served page must hold the heading as an h2, and the URL is the failure message.
        assertTrue(url, AppTestSupport.htmlPage(url).contains("<h2>" + heading + "</h2>"));
        // Robolectric loads no pages, so the end of loading is signalled through the WebView
        // client's onPageFinished.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static Intent next(Activity activity) {
        // Waits until a start is recorded, then takes it off the queue, so a later call sees the
        // following start.
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean authorizedOnServer() {
        // Only checkr_authorization equal to 1 on the first fleet counts as authorised.
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info")
                .get(0).getAsJsonObject().get("checkr_authorization").getAsInt() == 1;
    }

    /** The document acknowledged once loaded, and Next tapped: the screen that opens. */
    private static Intent acknowledged(Activity activity, String heading) {
        documentLoaded(activity, heading);
        ((CheckBox) activity.findViewById(R.id.cbDisclosure)).setChecked(true);
        activity.findViewById(R.id.btnNext).performClick();
        AppTestSupport.idle();
        return next(activity);
    }

    @Test
    public void signingInGoesThroughEachAcknowledgedDocumentAndTheSignedAuthorizationToHome() {
        Intent opened = AppTestSupport.signInOnStartScreen("checkr@obvalin.test");
        assertEquals(BackgroundCheckActivity.class.getName(), opened.getComponent().getClassName());
        Activity summary = Robolectric.buildActivity(BackgroundCheckActivity.class, opened).setup().get();
        // Before its document has loaded, the acknowledgement box is disabled.
        assertFalse(summary.findViewById(R.id.cbDisclosure).isEnabled());
        summary.findViewById(R.id.btnNext).performClick();
        AppTestSupport.idle();
        // Next without an acknowledgement starts nothing and shows a snackbar asking for one.
        assertEquals(summary.getString(R.string.please_acknowledge_to_proceed), AppTestSupport.snackbar(summary));
        Intent disclosure = acknowledged(summary, "Summary of your rights");
        assertEquals(DisclosureActivity.class.getName(), disclosure.getComponent().getClassName());
        // The disclosure screen is built from the summary's intent, and acknowledging it yields
        // the intent for the authorization screen.
        Intent authorize = acknowledged(Robolectric.buildActivity(DisclosureActivity.class, disclosure).setup().get(), "Disclosure of a background check");

        Activity authorization = Robolectric.buildActivity(AuthorizationActivity.class, authorize).setup().get();
        documentLoaded(authorization, "Authorization of a background check");
        ((EditText) authorization.findViewById(R.id.metSSN)).setText("123456789");
        ((EditText) authorization.findViewById(R.id.metSignature)).setText("Robin Meyer");
        authorization.findViewById(R.id.btnSubmit).performClick();
        assertEquals(HomeActivity.class.getName(), next(authorization).getComponent().getClassName());
        assertTrue(authorizedOnServer());
    }

    @Test
    public void anEmptyFieldIsFlaggedAndARefusedSignatureSendsTheAgentBackToVerification() {
        NewAgent.signUp().setRegistration_status(7);  // an agent whose documents were approved
        Activity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        EditText ssn = activity.findViewById(R.id.metSSN), signature = activity.findViewById(R.id.metSignature);
        // Fields are checked in order: this submit, with both fields empty, must flag the SSN, and
        // the next, with an SSN, must flag the signature.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(Restring.getString(activity, R.string.ssn_can_not_be_empty), ssn.getError().toString());
        ssn.setText("123456789");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(Restring.getString(activity, R.string.electronic_signature_can_not_be_empty), signature.getError().toString());
        // Neither rejected submit started a screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The server refuses this signature, and the test waits for the dialog that shows an
        // action button.
        signature.setText("Somebody Else");
        activity.findViewById(R.id.btnSubmit).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnAction) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAction).performClick();
        Intent next = next(activity);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        // The agent sent back to verification carries registration status 6, below the 7 set at
        // the start.
        assertEquals(6, ((FleetInfo) next.getParcelableExtra(FleetInfo.class.getName())).getRegistration_status());
        // After the refusal the server still holds the agent as unauthorised.
        assertFalse(authorizedOnServer());
    }
}
