package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.customview.DynamicSideMenuView;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.model.FleetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J46: a side-menu page the server configures opens in the in-app web view under its name. */
@RunWith(RobolectricTestRunner.class)
public class DynamicSideMenuWebViewTest {
    @Test
    public void aConfiguredMenuEntryOpensItsPage() {
        FleetInfo fleet = AppTestSupport.signedIn().getFleetInfo().get(0);
        DynamicMenuOptions page = fleet.getApp_web_view_token().get(0);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new DynamicSideMenuView(home).render(page).findViewById(R.id.llDynamicMenuOptions).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();

        DynamicSideMenuWebView web = Robolectric.buildActivity(DynamicSideMenuWebView.class, open).setup().get();
        assertEquals(page.getName(), ((TextView) web.findViewById(R.id.tvLabel)).getText().toString());
        WebView view = web.findViewById(R.id.webViewInvoice);
        assertEquals(page.getUrl(), shadowOf(view).getLastLoadedUrl());
        assertEquals(true, view.getSettings().getJavaScriptEnabled());
    }
}
