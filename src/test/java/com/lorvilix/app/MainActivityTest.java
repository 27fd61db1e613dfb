/*
 * Starts the real MainActivity through AppHost for each test and checks what it sets up: both
 * Capacitor plugins, the first page load, the alert notification channel, and the launch overlay's
 * look and lifetime. Deadlines count from when the activity began to be built, so each one is
 * checked 50 ms before and 50 ms after.
 */
package com.lorvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.sunmi.peripheral.printer.StandInPrinter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost app;

    @Before
    public void start() {
        StandInPrinter.reset();
        app = new AppHost();
    }

    @After
    public void stop() {
        app.destroy();
    }

    @Test
    public void startsBridgeWithBothPluginsAndTheAlertChannel() {
        assertNotNull(app.activity.getBridge().getPlugin("SunmiPrinter"));
        assertNotNull(app.activity.getBridge().getPlugin("LaunchScreen"));
        assertEquals("https://localhost", shadowOf(app.webView()).getLastLoadedUrl());

        NotificationChannel channel = app.activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("pharma-alerts");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void launchOverlayCoversTheWebViewUntilTheFiveSecondFallback() {
        FrameLayout overlay = (FrameLayout) app.launchOverlay();
        assertEquals(0xFF0B6E4F, ((ColorDrawable) overlay.getBackground()).getColor());
        assertTrue(overlay.isClickable());
        FrameLayout.LayoutParams logo = (FrameLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams();
        // The logo's width is 236 dp turned into pixels and rounded, so at a density of 2 it is
        // 472.
        assertEquals(Math.round(236 * app.activity.getResources().getDisplayMetrics().density), logo.width);
        assertEquals(Gravity.CENTER, logo.gravity);

        // With no ready call, the overlay is still up at 4950 ms and gone by 5050 ms.
        app.advanceTo(4950);
        assertNotNull(app.launchOverlay());
        app.advanceTo(5050);
        assertNull(app.launchOverlay());
    }

    @Test
    public void recreatedActivityShowsNoOverlay() {
        // A non-null Bundle makes AppHost pass it to setup, so the activity starts as restored
        // from saved state.
        AppHost recreated = new AppHost(new Bundle());
        try {
            assertNull(recreated.launchOverlay());
        } finally {
            recreated.destroy();
        }
    }

    @Test
    public void readyKeepsTheOverlayForItsMinimumTime() throws Exception {
        app.advanceTo(300);
        JSONObject answer = app.call("LaunchScreen", "ready", "{}");
        assertTrue(answer.getBoolean("success"));
        // Ready came at 300 ms, but the overlay stays until some time between 750 and 850 ms after
        // start, so an early ready cannot cut the overlay's time below that minimum.
        app.advanceTo(750);
        assertNotNull(app.launchOverlay());
        app.advanceTo(850);
        assertNull(app.launchOverlay());
        // The 5 s fallback then finds nothing to remove.
        app.advanceTo(6000);
        assertNull(app.launchOverlay());
    }

    @Test
    public void readyAfterTheMinimumRemovesTheOverlayAtOnce() throws Exception {
        app.advanceTo(1200);
        View overlay = app.launchOverlay();
        app.call("LaunchScreen", "ready", "{}");
        assertNull(app.launchOverlay());
        // No parent means the overlay was taken out of the view tree, not just hidden.
        assertNull(overlay.getParent());
    }
}
