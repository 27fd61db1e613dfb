package com.lorvilix.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stops the Android launch screen when the web app reaches its first usable
 * screen.
 */
@CapacitorPlugin(name = "LaunchScreen")
public class LaunchScreenPlugin extends Plugin {

    @PluginMethod
    public void ready(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // View changes must run on the UI thread, so removal is posted there and the call
            // resolves without waiting for it.
            activity.runOnUiThread(activity::finishLaunchScreen);
        }
        call.resolve();
    }
}
