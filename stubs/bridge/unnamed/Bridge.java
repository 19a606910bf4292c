/*
 * Plugin methods marked PluginMethod run by reflection on the caller's thread, so a call returns
 * once the method does, and anything it throws becomes a rejection with the cause's message; a
 * plugin whose constructor or load throws is logged and later rejected as not loaded.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (stubs/) for the app's page-to-native bridge: it loads the registered plugins, hands each
 * call from the page to its plugin method, asks for permissions and calls the plugin back, and
 * forwards new intents and destroy. No JavaScript runs here: whoever makes a call gets its outcome.
 */
public class Bridge {
    private static final String TAG = "Bridge";

    public final WebView webView;
    /** Posts to the main thread. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    final BridgeActivity activity;
    private final Map<String, PluginBase> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int lastRequestCode;

    Bridge(BridgeActivity activity, WebView webView, List<Class<? extends PluginBase>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends PluginBase> type : pluginClasses) {
            try {
                PluginBase plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.load();
                plugins.put(type.getAnnotation(PluginInfo.class).name(), plugin);
            } catch (Exception | LinkageError error) {
                Log.e(TAG, "Plugin " + type.getName() + " failed to load and is left out.", error);
            }
        }
    }

    /** Runs the action on the main thread. */
    public void execute(Runnable action) {
        mainHandler.post(action);
    }

    /** Hands a call from the page to the method of that name on the named plugin. */
    public void call(String pluginName, PluginCall call) {
        PluginBase plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not loaded", "UNIMPLEMENTED", null);
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(call.methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(call.methodName);
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("No method " + call.methodName + " on plugin " + pluginName, "UNIMPLEMENTED", null);
        } catch (InvocationTargetException error) {
            Exception cause = error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
            call.reject(String.valueOf(cause.getMessage()), null, cause);
        } catch (IllegalAccessException error) {
            call.reject(error.getMessage(), null, error);
        }
    }

    void requestPermissions(PluginBase plugin, String alias, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (PermissionSpec spec : plugin.getClass().getAnnotation(PluginInfo.class).permissions()) {
            if (spec.alias().equals(alias)) {
                permissions.addAll(Arrays.asList(spec.strings()));
            }
        }
        int requestCode;
        synchronized (permissionCallbacks) {
            requestCode = ++lastRequestCode;
            permissionCallbacks.put(requestCode, () -> callBack(plugin, callbackName, call));
        }
        activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback;
        synchronized (permissionCallbacks) {
            callback = permissionCallbacks.remove(requestCode);
        }
        if (callback != null) callback.run();
    }

    private static void callBack(PluginBase plugin, String callbackName, PluginCall call) {
        try {
            Method method = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!method.isAnnotationPresent(ActivityCallback.class)) {
                throw new NoSuchMethodException(callbackName);
            }
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (Exception error) {
            call.reject("Permission callback " + callbackName + " failed.", null, error);
        }
    }

    void onNewIntent(android.content.Intent intent) {
        for (PluginBase plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    void onDestroy() {
        for (PluginBase plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
