package com.dorlafen.simplelocal;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONObject;

import unnamed.BridgeActivity;
import unnamed.OtaBundleManager;

public class MainActivity extends BridgeActivity {
    /**
     * Created in onCreate and read again by the WebView client on every request.
     */
    OtaBundleManager otaManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExternalLinkPlugin.class);
        registerPlugin(LocalOAuthPlugin.class);
        registerPlugin(LocalPrinterPlugin.class);
        registerPlugin(OtaUpdatePlugin.class);
        // appVersion can return null when the package lookup fails, and it is passed on unchanged.
        otaManager = new OtaBundleManager(this, appVersion());
        startOta(otaManager);
        // Shared only after startOta has run, so the plugin gets a manager whose trust state and
        // active bundle are already loaded.
        OtaUpdatePlugin.setSharedManager(otaManager);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the installed versionName, or null if the package manager cannot find this package.
     */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Loads the trust state, rolls back a build that was started before and never confirmed, and
     * makes a verified active bundle the one the WebView shows. A failure leaves the app's own web
     * assets.
     */
    private static void startOta(OtaBundleManager m) {
        synchronized (m) {
            m.ensureTrustLoaded();
            // A pending build that has already booted once without pendingBuild being cleared is
            // rolled back. A pending build on its first boot is marked and saved instead. Example:
            // pendingBuild 7 with pendingBootCount 0 sets the count to 1, and the next launch then
            // sees 1 and rolls back.
            if (m.pendingBuild > 0L && m.pendingBootCount >= 1) {
                m.rollback(null);
            } else if (m.pendingBuild > 0L) {
                m.pendingBootCount = 1;
                m.saveTrustState();
            }
            try {
                JSONObject[] meta = new JSONObject[1];
                // meta is a one-slot array that loadVerifiedBundle fills as a second result.
                // activeMeta and bundleCache change only when files is non-null, so a null result
                // keeps the previous values.
                Map<String, byte[]> files = m.loadVerifiedBundle(m.activeBundleFile, m.activeMetaFile, meta);
                if (files != null) {
                    m.activeMeta = meta[0];
                    m.bundleCache = files;
                }
            } catch (Exception e) {
                // Exceptions are kept in lastError rather than thrown, so start-up continues with
                // bundleCache left as it was.
                m.lastError = e.getMessage();
            }
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            // Answers https://localhost/ from the active OTA bundle while there is one.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Map<String, byte[]> files = otaManager.bundleCache;
                Uri url = request.getUrl();
                // Only https requests to host localhost are answered here. Other requests, or no
                // bundle in memory, return null so the WebView loads them itself.
                if (files == null || !"https".equals(url.getScheme()) || !"localhost".equals(url.getHost())) {
                    return null;
                }
                // Drops the leading slash to get the bundle key: "/" or no path maps to
                // index.html, and /assets/app.css maps to assets/app.css. The query string is not
                // part of getPath.
                String path = url.getPath() == null || "/".equals(url.getPath()) ? "index.html" : url.getPath().substring(1);
                byte[] body = files.get(path);
                if (body == null) {
                    // A path missing from the bundle gets an empty 404 instead of falling through
                    // to the WebView's own loading.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
                }
                // The type is guessed from the file name, so index.html gives text/html. Names
                // with no known type are served as application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(path);
                return new WebResourceResponse(type != null ? type : "application/octet-stream", "UTF-8", new ByteArrayInputStream(body));
            }
        };
    }
}
