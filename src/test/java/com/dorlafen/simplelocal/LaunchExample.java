/*
 * Replays a script of page actions against the app and prints what happens, one line of output per
 * outcome. Each non-blank line not starting with # is restart, intent, open, or Plugin.method with
 * optional JSON data. After every line, any activities the app started are printed as "started"
 * lines. When an updates directory is given, an UpdateServer for it stays open for the whole run.
 */
package com.dorlafen.simplelocal;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.KeystoreStandIn;
import unnamed.UpdateServer;

/**
 * Starts the app under Robolectric and does the page's part, one line of the calls file at a time:
 * mvn -q test -Dtest=LaunchExample -Dcalls=FILE [-DlaunchUrl=URL] [-Dupdates=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void run() throws Exception {
        KeystoreStandIn.install();
        String updates = System.getProperty("updates", "");
        // try-with-resources accepts a null resource, so with no updates directory no server is
        // started or closed.
        try (UpdateServer server = updates.isEmpty() ? null : new UpdateServer(Paths.get(updates))) {
            Page page = new Page(System.getProperty("launchUrl", ""));
            for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Splits once on whitespace: the first word is the command and the rest is its
                // argument. For example, "LocalOAuth.getPendingDeepLink {}" calls that method with
                // empty data.
                String[] parts = line.split("\\s+", 2);
                String rest = parts.length > 1 ? parts[1] : "";
                if ("restart".equals(parts[0])) {
                    page.restart();
                } else if ("intent".equals(parts[0])) {
                    page.intent(rest);
                } else if ("open".equals(parts[0])) {
                    page.open(rest);
                } else {
                    call(page, parts[0], new JSONObject(rest.isEmpty() ? "{}" : rest));
                }
                Intent started;
                // Drains every intent started during this line, so each one is printed once.
                while ((started = page.started()) != null) {
                    System.out.println("started " + started.getAction() + " " + started.getDataString());
                }
            }
        }
    }

    private static void call(Page page, String target, JSONObject data) throws Exception {
        // A target without a dot gives an empty plugin name and the whole target as method, since
        // indexOf returns -1.
        String plugin = target.substring(0, Math.max(0, target.indexOf('.')));
        String method = target.substring(target.indexOf('.') + 1);
        // addListener registers a printer for eventName instead of calling the plugin, and each
        // later event prints as an "event" line.
        if ("addListener".equals(method)) {
            String eventName = data.optString("eventName");
            page.listen(plugin, eventName, event -> System.out.println("event " + plugin + "." + eventName + " " + event));
            return;
        }
        Page.Outcome outcome = page.call(plugin, method, data.toString());
        // A rejection prints its message and a resolve prints its data. A call with neither prints
        // nothing.
        if (outcome.message != null) {
            System.out.println("reject " + target + " " + outcome.message);
        } else if (outcome.data != null) {
            System.out.println("resolve " + target + " " + outcome.data);
        }
    }
}
