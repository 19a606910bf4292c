package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in (stubs/) for the bridge host: the base of every plugin, with its bridge and the page's listeners. */
public class PluginBase {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    public Context getContext() {
        return bridge.activity;
    }

    public void load() {
    }

    public void handleOnNewIntent(Intent intent) {
    }

    public void handleOnDestroy() {
    }

    /** The page's call {"eventName": ...}: the call stays open and receives each event of that name. */
    @PluginMethod
    public void addListener(PluginCall call) {
        synchronized (listeners) {
            listeners.computeIfAbsent(call.getString("eventName", ""), name -> new ArrayList<>()).add(call);
        }
    }

    protected boolean hasListeners(String eventName) {
        synchronized (listeners) {
            return listeners.containsKey(eventName);
        }
    }

    protected void notifyListeners(String eventName, JsonResult data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, List.of()));
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, alias, call, callbackName);
    }
}
