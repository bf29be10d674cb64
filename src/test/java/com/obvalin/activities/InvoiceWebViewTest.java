/*
 * Checks that the invoice of a completed task is shown in a web page fetched from the server. The
 * test signs in the way TaskDetailsActivityTest does and creates and moves a task with that
 * class's helpers. It then opens the task screen, taps the invoice row and waits for the started
 * intent. Last, it builds InvoiceWebView from that exact intent, reads the HTML loaded into its
 * WebView, and checks that going back reports RESULT_OK.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obvalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The server's invoice of a completed task of the test's own, opened from the task screen. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceWebViewTest {
    @Before
    public void signIn() {
        // A throwaway instance is enough because the sign-in it performs is app-wide state, not
        // state of the other test object.
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void theCompletedTasksInvoiceFromTheServerIsShown() throws IOException {
        String jobId = TaskDetailsActivityTest.newTask("Taxi Ride");
        TaskDetailsActivityTest.move(jobId, 7, 1, 4, 2);
        // The screen opens only after every move, so it renders the task's final status, and the
        // invoice layout must then be visible.
        TaskDetailsActivity details = TaskDetailsActivityTest.open(jobId);
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutInvoice).getVisibility());
        details.findViewById(R.id.rlViewInvoice).performClick();
        // A one-element array lets the polling lambda store the intent, since a captured local
        // variable must be effectively final.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the poll keeps the first
        // one it sees rather than asking again.
        waitFor(() -> (intent[0] = shadowOf(details).getNextStartedActivity()) != null);
        assertEquals(InvoiceWebView.class.getName(), intent[0].getComponent().getClassName());

        InvoiceWebView activity = Robolectric.buildActivity(InvoiceWebView.class, intent[0]).setup().get();
        WebView page = activity.findViewById(R.id.webViewInvoice);
        // The HTML handed to loadDataWithBaseURL; passing it as the assertion message prints the
        // whole page when the check fails.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Invoice ORD-" + jobId) && html.contains("Deliver two parcels"));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
