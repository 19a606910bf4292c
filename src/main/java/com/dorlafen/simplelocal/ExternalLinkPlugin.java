/*
 * Exposes one page-callable method that opens a payment checkout link in an external viewer.
 * openPayPalCheckout hands its work to trusted, which checks the WebView's current page first and
 * only then runs the URL checks and the ACTION_VIEW launch. Every failing path rejects the call
 * instead of resolving it.
 */
package com.dorlafen.simplelocal;

import android.content.Intent;
import android.net.Uri;

import unnamed.PluginInfo;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.PluginMethod;

@PluginInfo(name = "ExternalLink")
public final class ExternalLinkPlugin extends PluginBase {
    @PluginMethod
    public void openPayPalCheckout(PluginCall call) {
        // The page-origin check in trusted must pass before the checkout URL is even parsed;
        // call.getString defaults a missing url to an empty string.
        trusted(call, () -> {
            try {
                Uri checkoutUri = Uri.parse(call.getString("url", ""));
                String path = checkoutUri.getPath();
                // A port of -1 means none was written in the URL. userInfo must be absent so that
                // text before an @ cannot stand in for the host. The path is only prefix-matched,
                // so deeper paths under the subscriptions path pass too.
                if ("https".equals(checkoutUri.getScheme())
                        && "www.paypal.com".equals(checkoutUri.getHost())
                        && checkoutUri.getUserInfo() == null
                        && (checkoutUri.getPort() == -1 || checkoutUri.getPort() == 443)
                        && path != null
                        && path.startsWith("/webapps/billing/subscriptions")) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, checkoutUri));
                    call.resolve();
                } else {
                    call.reject("Use a verified PayPal checkout link.", null, null);
                }
            } catch (Exception e) {
                call.reject("Could not open PayPal checkout.", null, e);
            }
        });
    }

    // Runs the action only while the WebView shows the bundled app at https://localhost.
    private void trusted(PluginCall call, Runnable action) {
        // The action runs inline in the same executed task as the origin check. A current URL that
        // fails to parse falls through to the rejection, the same as a mismatch.
        getBridge().execute(() -> {
            try {
                Uri current = Uri.parse(getBridge().webView.getUrl());
                if ("https".equals(current.getScheme())
                        && "localhost".equals(current.getHost())
                        && current.getUserInfo() == null
                        && (current.getPort() == -1 || current.getPort() == 443)) {
                    action.run();
                    return;
                }
            } catch (Exception ignored) {
            }
            call.reject("External link requests must come from Larkspur Desk.", null, null);
        });
    }
}
