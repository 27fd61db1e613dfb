package com.lorvilix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Runs the real MainActivity under Robolectric as Android starts it, and plays the web page's part:
 * posts plugin calls to Capacitor's androidBridge and reads the answers the bridge sends back.
 */
final class AppHost {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final long startedAt = SystemClock.uptimeMillis();
    private int lastCallbackId;

    AppHost() {
        this(null);
    }

    /** savedState given: the activity is re-created, as after a configuration change. */
    AppHost(Bundle savedState) {
        // The device's part: the installed WebView that Capacitor's Bridge asks for.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class);
        if (savedState == null) {
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        activity = controller.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** The launch overlay, drawn over the bridge's content, or null when it is not up. */
    View launchOverlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 1 ? content.getChildAt(content.getChildCount() - 1) : null;
    }

    /** Posts the call as the page does and returns the bridge's answer, or null while there is none. */
    JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        idle();
        return answer(callbackId);
    }

    /** The answer to that call, if it is the last one the bridge sent to the page. */
    JSONObject answer(String callbackId) throws JSONException {
        JSONObject answer = lastAnswer();
        return answer != null && callbackId.equals(answer.getString("callbackId")) ? answer : null;
    }

    /** The last answer the bridge sent to the page, or null before the first. */
    JSONObject lastAnswer() throws JSONException {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(ANSWER)) return null;
        return new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
    }

    /** Runs what is due on Capacitor's plugin thread, then on the main thread. */
    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that much time pass on the app's clock. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets time pass until that long after the activity started to be built; building it takes
     * some 30 ms of the clock, so tests allow 50 ms around each deadline.
     */
    void advanceTo(long millisSinceStart) {
        advance(startedAt + millisSinceStart - SystemClock.uptimeMillis());
    }

    void destroy() {
        controller.pause().stop().destroy();
    }
}
