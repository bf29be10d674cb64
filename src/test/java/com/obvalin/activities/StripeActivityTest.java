/*
 * Drives StripeActivity under Robolectric and checks it against what the test server returns from
 * getStripeDetailsFleet. The first test compares the shown account with the server's copy, deletes
 * it through the confirm dialog, then opens a fresh form, fills it in and submits it, and reads
 * the new record back from the server. The second test submits a form again and again, filling one
 * more field each time, and reads each validation snackbar through submit(). Every screen is
 * opened through open(), which takes the FleetInfo that the signed-in session left in AppManager.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.FleetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The Stripe Connect account from the side menu: its details and status, deleted, registered anew. */
@RunWith(RobolectricTestRunner.class)
public class StripeActivityTest {
    @Before
    public void signIn() {
        // Runs before each test, so AppManager has a FleetInfo for open() to put in the intent.
        AppTestSupport.signedIn();
    }

    @Test
    public void theAccountIsShownDeletedAndRegisteredAnew() {
        StripeActivity stripe = open();
        // The test takes the status text turning visible as the sign that the details have loaded,
        // so the field assertions don't read an empty form.
        AppTestSupport.waitFor(() -> stripe.findViewById(R.id.tvJobStatus).getVisibility() == View.VISIBLE);
        // The expectations come from the server's own current copy rather than fixed values, so
        // they follow whatever account it holds.
        JsonObject held = AppTestSupport.call("getStripeDetailsFleet").getAsJsonObject("data");
        assertEquals(held.getAsJsonObject("legal_entity").get("first_name").getAsString(), text(stripe, R.id.metFirstName));
        // A status of 1 expects the verified text and any other value the unverified one; for
        // example, 0 expects unverified.
        assertEquals(stripe.getString(held.get("status").getAsInt() == 1 ? R.string.verified : R.string.unverified), text(stripe, R.id.tvJobStatus));

        stripe.findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The wait ends once the newest dialog has a btnAction view, which the test treats as the
        // delete having finished.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnAction) != null);
        assertEquals(202, AppTestSupport.call("getStripeDetailsFleet").get("status").getAsInt());

        StripeActivity form = open();
        // The terms row showing is how the test tells that this screen is the registration form
        // rather than the details view.
        assertEquals(View.VISIBLE, form.findViewById(R.id.llStripeTnc).getVisibility());
        fill(form, "Alex", "Rivera", "DE89370400440532013000");
        // Picks 14 June 1990, since DatePicker months count from 0; only the day, 14, is checked
        // at the end.
        pickBirthDate(form);
        ((CheckBox) form.findViewById(R.id.cbStripeTnC)).setChecked(true);
        form.findViewById(R.id.btnSubmit).performClick();
        // Submitting runs asynchronously, so the test polls the server until the account exists
        // again.
        AppTestSupport.waitFor(() -> AppTestSupport.call("getStripeDetailsFleet").get("status").getAsInt() == 200);
        JsonObject now = AppTestSupport.call("getStripeDetailsFleet").getAsJsonObject("data");
        assertEquals("DE89370400440532013000", now.getAsJsonObject("bank_details").get("account_number").getAsString());
        assertEquals("eur", now.getAsJsonObject("bank_details").get("currency").getAsString());
        assertEquals(14, now.getAsJsonObject("legal_entity").getAsJsonObject("dob").get("day").getAsInt());
    }

    @Test
    public void aNewAccountNeedsNameBirthDateAccountAndTheTerms() {
        // an agent who has no account yet
        AppManager.getInstance().getFleetInfo().setBankInfoRequired(1);
        StripeActivity form = open();
        // The empty form fails first on the first name, with the message built as the first_name
        // string, a space, then can_not_be_empty.
        assertEquals(form.getString(R.string.first_name) + " " + form.getString(R.string.can_not_be_empty), submit(form));
        fill(form, "Alex", "Rivera", "");
        // Each submit reports only the first failing check, so the asserts follow its order: name,
        // birth date, bank details, terms.
        assertEquals(form.getString(R.string.date_of_birth_cannot_be_empty), submit(form));
        pickBirthDate(form);
        assertEquals(form.getString(R.string.bank_details_cannot_be_empty), submit(form));
        fill(form, "Alex", "Rivera", "DE89370400440532013000");
        assertEquals(form.getString(R.string.please_agree_with_terms_and_conditions), submit(form));
    }

    /** Taps Submit and gives the text of the snackbar that the tap puts on the screen. A snackbar still
     *  shown makes way for the next one only once it has gone, so the screen's time runs on until then. */
    private static String submit(StripeActivity form) {
        ViewGroup content = form.findViewById(android.R.id.content);
        // A one-element array lets the anonymous listener hand its text back out, since a captured
        // local must be effectively final.
        String[] shown = new String[1];
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Other views added to the content frame have no snackbar_text, so they give null
                // and are ignored.
                TextView text = child.findViewById(R.id.snackbar_text);
                if (text != null) shown[0] = text.getText().toString();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        form.findViewById(R.id.btnSubmit).performClick();
        // Runs main-looper time for at most 50 steps of 100 ms, which is 5 seconds, and stops
        // early once a text has been caught.
        for (int i = 0; i < 50 && shown[0] == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        content.setOnHierarchyChangeListener(null);
        // Null when no snackbar appeared within those 5 seconds.
        return shown[0];
    }

    private static StripeActivity open() {
        // The extras open the screen as the side menu does, with button_type 1; the history
        // screen's profile button uses 2.
        Intent intent = new Intent().putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo())
                .putExtra("is_from_side_menu", true).putExtra("button_type", 1);
        // setup() moves the activity through create, start and resume, so its views are ready on
        // return.
        return Robolectric.buildActivity(StripeActivity.class, intent).setup().get();
    }

    private static void fill(StripeActivity form, String first, String last, String account) {
        ((EditText) form.findViewById(R.id.metFirstName)).setText(first);
        ((EditText) form.findViewById(R.id.metLastName)).setText(last);
        ((EditText) form.findViewById(R.id.metAccountNumber)).setText(account);
    }

    private static void pickBirthDate(StripeActivity form) {
        // The click opens the DatePickerDialog; idling lets it show before ShadowDialog fetches
        // it.
        form.findViewById(R.id.rlDateOf).performClick();
        AppTestSupport.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 5, 14);
        // The positive button delivers the chosen date to the activity's listener; idling runs
        // whatever that posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static String text(StripeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
