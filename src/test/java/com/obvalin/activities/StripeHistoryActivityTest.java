/*
 * Opens StripeHistoryActivity as the side menu does and compares its list length with the number
 * of transfers the server returns for offset 0 and limit 20. It then taps the profile control and
 * checks the intent it starts, which is recorded rather than launched: StripeActivity with
 * button_type 2.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.FleetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Stripe transfer history from readTransferHistoryFleet; the profile button opens the account for editing. */
@RunWith(RobolectricTestRunner.class)
public class StripeHistoryActivityTest {
    @Test
    public void showsTheTransfersAndOpensTheAccount() {
        AppTestSupport.signedIn();
        Intent intent = new Intent().putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo()).putExtra("is_from_side_menu", true);
        StripeHistoryActivity activity = Robolectric.buildActivity(StripeHistoryActivity.class, intent).setup().get();
        // The test takes the shimmer's hiding as the sign that the history has loaded.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmerFrameLayout).getVisibility() == View.GONE);
        // The adapter count matches this number only if the screen shows the same first page of up
        // to 20 transfers.
        int held = AppTestSupport.call("readTransferHistoryFleet", "offset", "0", "limit", "20").getAsJsonObject("data")
                .getAsJsonArray("transfer_history").size();
        assertEquals(held, ((RecyclerView) activity.findViewById(R.id.rvStripeHistory)).getAdapter().getItemCount());

        activity.findViewById(R.id.llProfile).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(StripeActivity.class.getName(), edit.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the test rather than read as 0.
        assertEquals(2, edit.getIntExtra("button_type", -1));
    }
}
