package com.dorlafen.simplelocal;

import android.content.Intent;
import android.net.Uri;

import unnamed.a7;
import unnamed.dk;
import unnamed.ek;
import unnamed.lk;

@a7(name = "ExternalLink")
public final class ExternalLinkPlugin extends dk {
    @lk
    public void openPayPalCheckout(ek call) {
        // The page-origin check in trusted must pass before the checkout URL is even parsed;
        // call.g defaults a missing url to an empty string.
        trusted(call, () -> {
            try {
                Uri checkoutUri = Uri.parse(call.g("url", ""));
                String path = checkoutUri.getPath();
                if ("https".equals(checkoutUri.getScheme())
                        && "www.paypal.com".equals(checkoutUri.getHost())
                        && checkoutUri.getUserInfo() == null
                        && (checkoutUri.getPort() == -1 || checkoutUri.getPort() == 443)
                        && path != null
                        && path.startsWith("/webapps/billing/subscriptions")) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, checkoutUri));
                    call.i();
                } else {
                    call.h("Use a verified PayPal checkout link.", null, (Exception) null);
                }
            } catch (Exception e) {
                call.h("Could not open PayPal checkout.", null, e);
            }
        });
    }

    // Runs the action only while the WebView shows the bundled app at https://localhost.
    private void trusted(ek call, Runnable action) {
        getBridge().a(() -> {
            try {
                Uri current = Uri.parse(getBridge().k.getUrl());
                if ("https".equals(current.getScheme())
                        && "localhost".equals(current.getHost())
                        && current.getUserInfo() == null
                        && (current.getPort() == -1 || current.getPort() == 443)) {
                    action.run();
                    return;
                }
            } catch (Exception ignored) {
            }
            call.h("External link requests must come from Larkspur Desk.", null, (Exception) null);
        });
    }
}
