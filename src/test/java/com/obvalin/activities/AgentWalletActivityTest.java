/*
 * Opens the agent wallet for a signed-in agent before each test, waiting until the loading shimmer
 * is gone. The screen is then compared with direct calls to getAgentWalletData. pickDay drives the
 * calendar to a day and loads its transactions. count asks the server for that day with one filter
 * key, and shownTransactions counts the list rows, or zero when the list is hidden. The filter
 * test narrows to the credit wallet, then to a reference that matches nothing.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.model.DateInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Locale;

/** Wallet balances and the transactions of a day picked on the calendar, then filtered. */
@RunWith(RobolectricTestRunner.class)
public class AgentWalletActivityTest {
    private AgentWalletActivity activity;

    @Before
    public void openTheWallet() {
        AppTestSupport.signedIn();
        activity = Robolectric.buildActivity(AgentWalletActivity.class).setup().get();
        // The shimmer goes GONE when a load finishes, so every wait on it marks the end of a
        // request.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
    }

    @Test
    public void showsTheBalancesAndTheTransactionsOfAPickedDay() {
        JsonObject held = AppTestSupport.call("getAgentWalletData").getAsJsonObject("data");
        for (JsonElement w : held.getAsJsonArray("wallet_balance")) {
            // wallet_type 1 maps to the wallet balance and 2 to the credit balance. Any other type
            // maps to the hourly earning, which is left unchecked.
            int id = w.getAsJsonObject().get("wallet_type").getAsInt() == 1 ? R.id.tvWalletBalanceValue
                    : w.getAsJsonObject().get("wallet_type").getAsInt() == 2 ? R.id.tvCreditBalanceValue : R.id.hourlyEarningValue;
            // Balances are formatted to two decimals in the US locale, so 12.5 must show as 12.50,
            // with a dot.
            if (id != R.id.hourlyEarningValue) assertEquals(String.format(Locale.US, "%.2f", w.getAsJsonObject().get("wallet_balance").getAsDouble()),
                    ((TextView) activity.findViewById(id)).getText().toString());
        }
        LocalDate day = pickDay(LocalDate.now().minusDays(2));
        // An empty wallet_type asks the server for that day's transactions from every wallet.
        assertEquals(count(day, "wallet_type", ""), shownTransactions());
    }

    @Test
    public void theFiltersAskTheServerForThatWalletAndReference() {
        LocalDate day = pickDay(LocalDate.now().minusDays(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.llFilterIcon).performClick();
        // The credit wallet filter matches wallet_type 2 in the server count below.
        activity.findViewById(R.id.rl_filter_wallet_credit).performClick();
        activity.findViewById(R.id.btnApplyFilter).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        assertEquals(count(day, "wallet_type", "2"), shownTransactions());

        ((EditText) activity.findViewById(R.id.etSearch)).setText("no-such-ref");
        // A reference that matches nothing must bring up the no-data view.
        activity.findViewById(R.id.btnApplyFilter).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.llNoDataFound).getVisibility() == View.VISIBLE);
    }

    private LocalDate pickDay(LocalDate day) {
        activity.findViewById(R.id.llDate).performClick();
        // Only one tap back is made, for a day in the previous month: on the 1st of a month, two
        // days back falls in the month before.
        if (day.getMonthValue() != LocalDate.now().getMonthValue()) activity.findViewById(R.id.btnPrevious).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.pbLoadingCalendar).getVisibility() == View.GONE);
        GridView grid = activity.findViewById(R.id.gvCalendar);
        // Cells marked extra belong to neighbouring months and are skipped, so a day number
        // matches only in the shown month. A cell view is made from the adapter just to click it.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DateInfo info = (DateInfo) grid.getAdapter().getItem(i);
            if (!info.isExtra() && info.getDateItem().getDay() == day.getDayOfMonth())
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.rlDateItem).performClick();
        }
        // This button loads the picked day's transactions, and the shimmer wait below covers that
        // load.
        activity.findViewById(R.id.btnViewTasks).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        return day;
    }

    private int shownTransactions() {
        RecyclerView list = activity.findViewById(R.id.rvTransactionList);
        // A hidden list counts as zero, which matches the server's count for a day without
        // transactions.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }

    private static int count(LocalDate day, String key, String value) {
        // Start and end are the same day, in the yyyy-MM-dd form that LocalDate.toString gives.
        return AppTestSupport.call("getAgentWalletData", "starting_date", day.toString(), "ending_date", day.toString(), key, value)
                .getAsJsonObject("data").getAsJsonArray("transaction_history").size();
    }
}
