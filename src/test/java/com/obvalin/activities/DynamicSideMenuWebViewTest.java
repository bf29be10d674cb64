/*
 * Signs in, takes the first entry the server put into Home's dynamic side-menu list, taps it, and
 * builds the web view screen from the intent Home started. It then checks that the label is
 * carried over, that JavaScript is enabled, and that the last loaded URL serves a page with the
 * expected heading. Once the page-finished callback has run, the swipe container must be visible.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A side-menu page the server configures opens in the in-app web view under its name. */
@RunWith(RobolectricTestRunner.class)
public class DynamicSideMenuWebViewTest {
    @Test
    public void theSideMenusPageEntryLoadsThePageTheServerServes() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("agent@obvalin.test");
        View entry = ((ViewGroup) home.findViewById(R.id.llDynamicMenuOptions)).getChildAt(0);
        assertEquals("Help centre", ((TextView) entry.findViewById(R.id.tvLabel)).getText().toString());
        entry.findViewById(R.id.llDynamicMenuOptions).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();

        DynamicSideMenuWebView web = Robolectric.buildActivity(DynamicSideMenuWebView.class, open).setup().get();
        assertEquals("Help centre", ((TextView) web.findViewById(R.id.tvLabel)).getText().toString());
        WebView view = web.findViewById(R.id.webViewInvoice);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        String url = shadowOf(view).getLastLoadedUrl();
        // The loaded URL is fetched again through the test support, and the page it returns must
        // contain the entry's heading.
        assertTrue(AppTestSupport.htmlPage(url).contains("<h2>Help centre</h2>"));
        // Robolectric's WebView does not really load pages or call its client, so the test calls
        // onPageFinished itself to bring the screen into its finished state.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals(View.VISIBLE, web.findViewById(R.id.swipeContainer).getVisibility());
    }
}
