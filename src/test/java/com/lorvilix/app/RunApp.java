package com.lorvilix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.sunmi.peripheral.printer.StandInPrinter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity in its host, then plays the calls file (-Dcalls=FILE) as the web
 * page and the printer's user would, one line each:
 * "Plugin.method {json options}", "wait MS" or "printer STATE".
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StandInPrinter printer = StandInPrinter.reset();
        AppHost app = new AppHost();
        System.out.println("MainActivity started; launch overlay " + overlay(app));
        for (NotificationChannel channel
                : app.activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel " + channel.getId() + ": importance "
                + channel.getImportance() + ", vibration " + (channel.shouldVibrate() ? "on" : "off"));
        }

        String shown = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // The split stops after the first run of whitespace, so a JSON options object keeps
            // its own spaces as the second word.
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("wait")) {
                app.advance(Long.parseLong(words[1]));
            } else if (words[0].equals("printer")) {
                printer.setState(Integer.parseInt(words[1]));
            } else {
                String[] call = words[0].split("\\.", 2);
                // A method line with no options sends an empty JSON object.
                app.call(call[0], call[1], words.length > 1 ? words[1] : "{}");
            }
            // Any answer the bridge sent since the last line, to this call or an earlier one.
            JSONObject answer = app.lastAnswer();
            // lastAnswer reads the last script evaluated in the WebView, so it stays the same
            // across lines that bring nothing new. Comparing its text with the one last shown
            // prints each answer once. An answer to an earlier call, such as one that arrives
            // during a wait, appears under the line in which it came.
            if (answer != null && !answer.toString().equals(shown)) {
                shown = answer.toString();
                System.out.println("  answer to call " + answer.getString("callbackId") + " ("
                    + answer.getString("pluginId") + "." + answer.getString("methodName") + "): "
                    + (answer.getBoolean("success") ? "resolved " + answer.opt("data") : "rejected " + answer.get("error")));
            }
            System.out.println("  launch overlay " + overlay(app));
        }
        System.out.println("printed paper:\n" + printer.paper());
        app.destroy();
    }

    private static String overlay(AppHost app) {
        return app.launchOverlay() != null ? "up" : "gone";
    }
}
