/*
 * Hosts the Capacitor web app, registers its two plugins and declares the alert notification
 * channel. On a fresh start, a full-screen overlay with a centred logo covers the content.
 * finishLaunchScreen removes it, called either by the web side through LaunchScreenPlugin or by a
 * fallback timer. The launchOverlay field, shared by both callers, turns every removal after the
 * first into a no-op.
 */
package com.lorvilix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

/**
 * Activité principale. On enregistre notre plugin d'impression SUNMI
 * (sera réellement actif uniquement sur un terminal SUNMI disposant du
 * SDK). On crée aussi un channel de notification — Android refuse
 * d'afficher une notification locale si son channel n'a pas été déclaré
 * au préalable sur Android 8+.
 */
public class MainActivity extends BridgeActivity {
    /**
     * The overlay stays up at least 800 ms once the web app reports ready, and the fallback timer
     * ends it 5000 ms after it was shown.
     */
    private static final long MINIMUM_LAUNCH_SCREEN_MS = 800L;
    private static final long MAXIMUM_LAUNCH_SCREEN_MS = 5000L;

    private FrameLayout launchOverlay;
    private long launchShownAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installe l'écran de lancement natif avant le thème de l'activité.
        SplashScreen.installSplashScreen(this);
        // Plugins are registered before super.onCreate, where BridgeActivity builds the bridge and
        // its plugins.
        registerPlugin(SunmiPrinterPlugin.class);
        registerPlugin(LaunchScreenPlugin.class);
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so the overlay appears only on
        // a fresh start.
        if (savedInstanceState == null) {
            showLaunchScreen();
        }

        // Notification channels exist only from Android 8 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "pharma-alerts",
                "Alertes PHARMA CONTROL",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableVibration(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private void showLaunchScreen() {
        ViewGroup contentView = findViewById(android.R.id.content);
        if (contentView == null) return;

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(getColor(R.color.pharma_launch_background));
        // Clickable so taps stop at the overlay instead of reaching the web view beneath it.
        overlay.setClickable(true);
        overlay.setContentDescription("PHARMA CONTROL — Démarrage");

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.pharma_launch_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 236 dp converted to pixels, for example density 2.0 gives a 472 px square.
        int size = Math.round(236 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
            size,
            size,
            Gravity.CENTER
        );
        overlay.addView(logo, logoParams);

        contentView.addView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        launchOverlay = overlay;
        launchShownAt = SystemClock.uptimeMillis();
        overlay.postDelayed(this::finishLaunchScreen, MAXIMUM_LAUNCH_SCREEN_MS);
    }

    public void finishLaunchScreen() {
        FrameLayout overlay = launchOverlay;
        if (overlay == null) return;

        long shownFor = SystemClock.uptimeMillis() - launchShownAt;
        // Time still owed to the minimum: ready at 300 ms waits 500 ms more, while ready at 1200
        // ms waits 0.
        long remaining = Math.max(0L, MINIMUM_LAUNCH_SCREEN_MS - shownFor);

        overlay.postDelayed(() -> {
            // Only the first queued removal still finds this overlay current; later ones stop
            // here.
            if (launchOverlay != overlay) return;
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            launchOverlay = null;
        }, remaining);
    }
}
