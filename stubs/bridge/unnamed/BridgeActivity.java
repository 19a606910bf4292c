package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the bridge host's activity: plugins are registered before it is created; on
 * create it makes the WebView, loads the plugins and the bundled app at https://localhost/, and it
 * hands new intents, permission results and destroy to the plugins.
 */
public class BridgeActivity extends Activity {
    private final List<Class<? extends PluginBase>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends PluginBase> type) {
        pluginClasses.add(type);
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** The client that answers the WebView's requests; the default leaves them all to the WebView. */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
        webView.loadUrl("https://localhost/");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
