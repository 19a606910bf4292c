package com.dorlafen.simplelocal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.JsonResult;
import unnamed.KeystoreStandIn;
import unnamed.PluginCall;
import unnamed.UpdateServer;

/**
 * Starts the app under Robolectric and does the page's part, one line of the calls file at a time:
 * mvn -q test -Dtest=LaunchExample -Dcalls=FILE [-DlaunchUrl=URL] [-Dupdates=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    private ActivityController<MainActivity> app;

    @Test
    public void run() throws Exception {
        KeystoreStandIn.install();
        String updates = System.getProperty("updates", "");
        String launchUrl = System.getProperty("launchUrl", "");
        try (UpdateServer server = updates.isEmpty() ? null : new UpdateServer(Paths.get(updates))) {
            start(launchUrl.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl)));
            for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+", 2);
                String rest = parts.length > 1 ? parts[1] : "";
                if ("restart".equals(parts[0])) {
                    app.pause().stop().destroy();
                    start(new Intent(Intent.ACTION_MAIN));
                } else if ("intent".equals(parts[0])) {
                    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                } else if ("open".equals(parts[0])) {
                    app.get().getBridge().webView.loadUrl(rest);
                } else {
                    call(parts[0], new JSONObject(rest.isEmpty() ? "{}" : rest));
                }
                Intent started;
                while ((started = shadowOf(app.get()).getNextStartedActivity()) != null) {
                    System.out.println("started " + started.getAction() + " " + started.getDataString());
                }
            }
        }
    }

    private void start(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private void call(String target, JSONObject data) throws Exception {
        String plugin = target.substring(0, Math.max(0, target.indexOf('.')));
        String method = target.substring(target.indexOf('.') + 1);
        boolean listener = "addListener".equals(method);
        String eventName = plugin + "." + data.optString("eventName");
        CountDownLatch outcome = new CountDownLatch(1);
        app.get().getBridge().call(plugin, new PluginCall(method, data, new PluginCall.Receiver() {
            @Override
            public void resolve(JsonResult result) {
                System.out.println((listener ? "event " + eventName : "resolve " + target) + " " + result);
                outcome.countDown();
            }

            @Override
            public void reject(String message) {
                System.out.println("reject " + target + " " + message);
                outcome.countDown();
            }
        }));
        long end = System.currentTimeMillis() + 60000L;
        while (!listener && !outcome.await(5L, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
