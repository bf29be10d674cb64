/*
 * Covers the payout screens. The history tab is compared with the server's last seven days, a bank
 * account is saved through PayTmDetailsActivity, the method is deleted, and invalid forms are
 * refused. Each activity is built from the intent the previous one started, because Robolectric
 * does not start it. The form's result is handed back to PayoutActivity by hand with
 * receiveResult. tab() reads page 0 (history) or page 1 (methods) of the pager, and snackbar()
 * idles the looper before reading the snackbar's text.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Payouts, opened from Home's side menu: the week's payout history, the payout method shown, changed on PayTmDetailsActivity, deleted. */
@RunWith(RobolectricTestRunner.class)
public class PayoutActivityTest {
    @Test
    public void aMerchantsAgentOpensPayoutsFromHomeSeesTheHistoryAndSavesABankAccountAsTheMethod() {
        // This agent's home screen is expected to show the payout entry in the side menu.
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        View row = home.findViewById(R.id.llPaymentPayout);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        PayoutActivity payouts = Robolectric.buildActivity(PayoutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View history = tab(payouts, 0), methods = tab(payouts, 1);
        // The shimmer placeholder goes away once the history has loaded.
        AppTestSupport.waitFor(() -> history.findViewById(R.id.frag_shimmerFrameLayout).getVisibility() == View.GONE);
        // The server is asked for the same seven-day window the screen shows, from six days ago to
        // now, in the same text pattern, so the two counts can be compared.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
        int held = AppTestSupport.call("getPaytmTransactions", "offset", "0", "limit", "20", "starting_datetime",
                LocalDateTime.now().minusDays(6).format(f), "ending_datetime", LocalDateTime.now().format(f))
                .getAsJsonObject("data").getAsJsonArray("transaction_history").size();
        assertEquals(held, ((RecyclerView) history.findViewById(R.id.rv_frag_PaytmHistory)).getAdapter().getItemCount());

        methods.findViewById(R.id.btnBankChange).performClick();
        // Consumed here; the same intent object is passed to receiveResult later.
        Intent open = shadowOf(payouts).getNextStartedActivity();
        PayTmDetailsActivity details = Robolectric.buildActivity(PayTmDetailsActivity.class, open).setup().get();
        fill(details, R.id.metBankDetailsAccountNumber, "DE0012345678");
        fill(details, R.id.metBankDetailPhone, "+49 30 5550100");
        fill(details, R.id.metBankDetailsIfsc, "DEUT0BERLIN");
        details.findViewById(R.id.btnSavePaymentDetails).performClick();
        // The form finishes itself only after the server has accepted the save.
        AppTestSupport.waitFor(details::isFinishing);
        JsonObject saved = AppTestSupport.call("getPaytmDetails").getAsJsonObject("data");
        // The bank-account form saves transferMode 2.
        assertEquals(2, saved.get("transferMode").getAsInt());
        assertEquals("DE0012345678", saved.get("beneficiaryAccount").getAsString());

        // The two activities were built separately, so nothing delivers the form's result unless
        // the test passes it to PayoutActivity itself.
        shadowOf(payouts).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertEquals("DEUT0BERLIN", ((TextView) methods.findViewById(R.id.tvBankInfo3)).getText().toString());
        payouts.onBackPressed();
        // The payout mode is returned to the caller on back; the default of 0 shows whether the
        // extra is missing.
        assertEquals(2, shadowOf(payouts).getResultIntent().getIntExtra("payout_mode", 0));
    }

    @Test
    public void deletingTheMethodLeavesNoneOnTheServer() {
        AppTestSupport.signedIn();
        // A UPI method (transferMode 1) is stored directly on the server so there is something to
        // delete.
        AppTestSupport.call("registerPaytmAccount", "transferMode", "1", "beneficiaryPhoneNo", "+49 30 5550100", "beneficiaryVPA", "alex@bank");
        PayoutActivity payouts = Robolectric.buildActivity(PayoutActivity.class, new Intent().putExtra("transferMode", 1)).setup().get();
        View methods = tab(payouts, 1);
        // The UPI underlay appearing means the saved method has loaded from the server.
        AppTestSupport.waitFor(() -> methods.findViewById(R.id.vUpiUnderLay).getVisibility() == View.VISIBLE);
        methods.findViewById(R.id.btnUpiDelete).performClick();
        AppTestSupport.waitFor(() -> methods.findViewById(R.id.vUpiUnderLay).getVisibility() == View.GONE);
        // 201 means the server holds no payout details for this agent.
        assertEquals(201, AppTestSupport.call("getPaytmDetails").get("status").getAsInt());
        payouts.onBackPressed();
        // After deletion the screen reports payout_mode -1 to its caller.
        assertEquals(-1, shadowOf(payouts).getResultIntent().getIntExtra("payout_mode", 0));
    }

    @Test
    public void missingOrInvalidDetailsAreRefusedBeforeTheServer() {
        AppTestSupport.signedIn();
        // The mode-1 form with only the phone filled must be refused for missing fields.
        PayTmDetailsActivity upi = Robolectric.buildActivity(PayTmDetailsActivity.class, new Intent().putExtra("payout_mode", 1)).setup().get();
        fill(upi, R.id.metUpiPhoneNumber, "+49 30 5550100");
        upi.findViewById(R.id.btnSavePaymentDetails).performClick();
        assertEquals(upi.getString(R.string.please_enter_required_fields), snackbar(upi));

        // The mode-3 form must refuse an e-mail without an at sign before sending anything.
        PayTmDetailsActivity paytm = Robolectric.buildActivity(PayTmDetailsActivity.class, new Intent().putExtra("payout_mode", 3)).setup().get();
        fill(paytm, R.id.metPaytmEmail, "alex-at-bank");
        paytm.findViewById(R.id.btnSavePaymentDetails).performClick();
        assertEquals(paytm.getString(R.string.invalid_email), snackbar(paytm));
        // Neither form finishes, because neither sent anything.
        assertTrue(!upi.isFinishing() && !paytm.isFinishing());
    }

    private static View tab(PayoutActivity activity, int position) {
        // getItem is asked for the fragment at the position, and requireView throws if that
        // fragment has no view yet.
        return ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter()).getItem(position).requireView();
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String snackbar(Activity activity) {
        // Runs posted work first so the snackbar exists; if none was shown, findViewById returns
        // null and the cast's call throws.
        AppTestSupport.idle();
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
    }
}
