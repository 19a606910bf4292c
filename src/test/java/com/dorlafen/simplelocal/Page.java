/*
 * Launches MainActivity under Robolectric and drives plugins through its bridge, turning each
 * receiver callback into an Outcome that the test polls or reads later. call waits for an outcome
 * by running the main looper, while send returns at once for calls that must overlap. listen
 * registers an addListener call whose every resolve is one event. restart destroys the activity
 * and builds a new one on the same files, replacing the activity field.
 */
package com.dorlafen.simplelocal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.JsonResult;
import unnamed.PluginCall;

/** The page's part in the tests: launches MainActivity under Robolectric and calls plugins through its bridge. */
final class Page {
    /** The outcome of one call: data when resolved, message when rejected. */
    static final class Outcome {
        /**
         * Volatile because resolve or reject may run on another thread while call polls these
         * fields.
         */
        volatile JsonResult data;
        volatile String message;
    }

    private ActivityController<MainActivity> controller;
    MainActivity activity;

    Page(String launchUrl) {
        // A null or empty URL launches with ACTION_MAIN; any other is opened as an ACTION_VIEW
        // intent with that URI.
        start(launchUrl == null || launchUrl.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl)));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Closes the app and starts it again; its files stay. */
    void restart() {
        // The restart always launches with ACTION_MAIN, whatever URL the page first started with.
        controller.pause().stop().destroy();
        start(new Intent(Intent.ACTION_MAIN));
    }

    void intent(String url) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void open(String url) {
        activity.getBridge().webView.loadUrl(url);
    }

    Outcome call(String plugin, String method, String json) throws Exception {
        Outcome outcome = send(plugin, method, json);
        // Polls every 5 ms for up to 60 seconds, idling the main looper so work posted there runs;
        // on timeout both fields are still null.
        long end = System.currentTimeMillis() + 60000L;
        while (outcome.data == null && outcome.message == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        return outcome;
    }

    /** Makes the call without waiting for its outcome. */
    Outcome send(String plugin, String method, String json) throws Exception {
        Outcome outcome = new Outcome();
        activity.getBridge().call(plugin, new PluginCall(method, new JSONObject(json), new PluginCall.Receiver() {
            @Override
            public void resolve(JsonResult data) {
                outcome.data = data;
            }

            @Override
            public void reject(String message) {
                outcome.message = message;
            }
        }));
        return outcome;
    }

    /** The events of that name, as they come. */
    List<JsonResult> listen(String plugin, String eventName) throws Exception {
        // Events are added under the list's lock, so readers on other threads must lock it too.
        List<JsonResult> events = new ArrayList<>();
        listen(plugin, eventName, data -> {
            synchronized (events) {
                events.add(data);
            }
        });
        return events;
    }

    void listen(String plugin, String eventName, Consumer<JsonResult> onEvent) throws Exception {
        activity.getBridge().call(plugin, new PluginCall("addListener", new JSONObject().put("eventName", eventName),
            new PluginCall.Receiver() {
                @Override
                public void resolve(JsonResult data) {
                    onEvent.accept(data);
                }

                @Override
                public void reject(String message) {
                    // A refused listener throws on whatever thread made the rejection.
                    throw new AssertionError(message);
                }
            }));
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
