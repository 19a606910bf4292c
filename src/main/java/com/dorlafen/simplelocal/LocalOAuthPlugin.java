/*
 * Receives app links through the launch intent and new intents, and sorts them into sign-in
 * callbacks and other in-app deep links using strict URL rules. A matching URL goes straight to
 * registered listeners when there are any. Otherwise it is kept in one of two pending fields until
 * the page asks for it through a getter, which returns the URL and clears the field.
 * openGoogleOAuth validates an authorization URL, including its redirect target, before opening it
 * externally. Each page-callable method first passes the trusted origin check, which then queues
 * the real work on mainHandler.
 */
package com.dorlafen.simplelocal;

import android.content.Intent;
import android.net.Uri;

import unnamed.PluginInfo;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.JsonResult;
import unnamed.PluginMethod;

@PluginInfo(name = "LocalOAuth")
public final class LocalOAuthPlugin extends PluginBase {
    private static final String SCHEME = "vindopulsesimplelocal";
    /**
     * Each field holds at most one undelivered URL; a newer one overwrites an older one, and the
     * getters reset it to null.
     */
    private String pendingCallback;
    private String pendingDeepLink;

    /**
     * Accepts only four fixed host and path shapes, each with an exact set of query parameters,
     * and rejects any input over 2048 characters or any URL with a port, userInfo or fragment. For
     * example, host billing with path /return and query subscription_id=I-ABC123 passes, since six
     * characters follow I-, while adding a second parameter fails.
     */
    private static boolean isAppDeepLink(String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 2048) {
            return false;
        }
        try {
            Uri parsed = Uri.parse(rawUrl);
            if (!SCHEME.equals(parsed.getScheme())
                    || parsed.getUserInfo() != null
                    || parsed.getPort() != -1
                    || parsed.getFragment() != null) {
                return false;
            }
            String host = parsed.getHost();
            // A URL with only a host, such as the scheme with host open, has an empty or null
            // path, so both forms count as the root.
            String path = parsed.getPath() == null ? "" : parsed.getPath();
            if ("open".equals(host) && (path.isEmpty() || "/".equals(path))) {
                return parsed.getQueryParameterNames().isEmpty();
            }
            if ("auth".equals(host) && "/recovery".equals(path)) {
                String hash = parsed.getQueryParameter("token_hash");
                // Names and values are both counted because a repeated token_hash is one name, and
                // getQueryParameter returns only its first value.
                return parsed.getQueryParameterNames().size() == 1
                        && parsed.getQueryParameters("token_hash").size() == 1
                        && hash != null
                        && hash.matches("[A-Za-z0-9._~-]{16,512}");
            }
            if ("billing".equals(host) && "/cancel".equals(path)) {
                return parsed.getQueryParameterNames().isEmpty();
            }
            if ("billing".equals(host) && "/return".equals(path)) {
                // A return link may carry no query at all, or exactly one well-formed
                // subscription_id.
                if (parsed.getQueryParameterNames().isEmpty()) return true;
                String subscriptionId = parsed.getQueryParameter("subscription_id");
                return parsed.getQueryParameterNames().size() == 1
                        && parsed.getQueryParameters("subscription_id").size() == 1
                        && subscriptionId != null
                        && subscriptionId.matches("I-[A-Z0-9]{6,40}");
            }
        } catch (Exception ignored) {}
        return false;
    }

    // Accepts either a code callback or an error callback whose details are carried in the fragment.
    private static boolean isCallback(String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 8192) {
            return false;
        }
        try {
            Uri parsed = Uri.parse(rawUrl);
            // The attempt size check runs before matches, so getQueryParameter cannot return null
            // there. A code callback has exactly attempt and code in the query and no fragment. An
            // error callback has only attempt in the query.
            if (!SCHEME.equals(parsed.getScheme())
                    || !"auth".equals(parsed.getHost())
                    || !"/callback".equals(parsed.getPath())
                    || parsed.getUserInfo() != null
                    || parsed.getPort() != -1
                    || parsed.getQueryParameters("attempt").size() != 1
                    || !parsed.getQueryParameter("attempt").matches("[a-f0-9]{48}")) {
                return false;
            }
            String code = parsed.getQueryParameter("code");
            boolean hasCode = parsed.getFragment() == null
                    && parsed.getQueryParameterNames().size() == 2
                    && parsed.getQueryParameters("code").size() == 1
                    && code != null
                    && code.length() <= 4096
                    && code.matches("[A-Za-z0-9._~-]+");
            String fragment = parsed.getFragment();
            Uri route = Uri.parse(fragment == null ? "https://callback/" : "https://callback/?" + fragment);
            String error = route.getQueryParameter("error");
            String errorCode = route.getQueryParameter("error_code");
            String description = route.getQueryParameter("error_description");
            // Only the three error names are allowed, and error or error_code must be present.
            // None of them may repeat, and error and error_code may hold only letters, digits,
            // underscore and hyphen.
            boolean hasError = parsed.getQueryParameterNames().size() == 1
                    && fragment != null
                    && fragment.length() <= 2048
                    && route.getQueryParameterNames().size() > 0
                    && route.getQueryParameterNames().size() <= 3
                    && route.getQueryParameterNames().stream().allMatch(name -> checkOAuthErrorParam(name))
                    && (error != null || errorCode != null)
                    && route.getQueryParameters("error").size() <= 1
                    && route.getQueryParameters("error_code").size() <= 1
                    && route.getQueryParameters("error_description").size() <= 1
                    && (description == null || description.length() <= 1024)
                    && (error == null || (
                    error.length() <= 256 && error.matches("[A-Za-z0-9_-]+")
            ))
                    && (errorCode == null || (
                    errorCode.length() <= 256 && errorCode.matches("[A-Za-z0-9_-]+")
            ));
            return hasCode || hasError;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The redirect_to value must be the bare callback address carrying a single attempt of 48
     * lowercase hex characters, with no code and no fragment. Parse failures are left to the
     * caller's catch.
     */
    private static boolean isRedirect(String value) {
        if (value == null) return false;
        Uri redirect = Uri.parse(value);
        String attempt = redirect.getQueryParameter("attempt");
        return SCHEME.equals(redirect.getScheme())
                && "auth".equals(redirect.getHost())
                && "/callback".equals(redirect.getPath())
                && redirect.getUserInfo() == null
                && redirect.getPort() == -1
                && redirect.getFragment() == null
                && redirect.getQueryParameterNames().size() == 1
                && redirect.getQueryParameters("attempt").size() == 1
                && attempt != null
                && attempt.matches("[a-f0-9]{48}");
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // Callbacks are tried before deep links; a URL that matches neither is dropped without
        // notice.
        String rawUrl = intent == null ? null : intent.getDataString();
        if (isCallback(rawUrl)) {
            if (hasListeners("oauthCallback")) {
                JsonResult data = new JsonResult();
                data.putString("url", rawUrl);
                notifyListeners("oauthCallback", data);
            } else {
                // With no listener registered, the URL waits for getPendingOAuthCallback and
                // replaces any earlier unread callback.
                pendingCallback = rawUrl;
            }
            return;
        }
        if (isAppDeepLink(rawUrl)) {
            if (hasListeners("appDeepLink")) {
                JsonResult data = new JsonResult();
                data.putString("url", rawUrl);
                notifyListeners("appDeepLink", data);
            } else {
                pendingDeepLink = rawUrl;
            }
        }
    }

    @Override
    public void load() {
        // Only records the link that launched the activity; delivery happens when the page calls
        // one of the getters.
        Intent launchIntent = getActivity().getIntent();
        String rawUrl = launchIntent == null ? null : launchIntent.getDataString();
        if (isCallback(rawUrl)) {
            pendingCallback = rawUrl;
        } else if (isAppDeepLink(rawUrl)) {
            pendingDeepLink = rawUrl;
        }
    }

    @PluginMethod
    public void getPendingOAuthCallback(PluginCall call) {
        trusted(call, () -> {
            JsonResult result = new JsonResult();
            // The field is cleared after it is read, so a second call resolves an empty result
            // with no url.
            if (pendingCallback != null) result.putString("url", pendingCallback);
            pendingCallback = null;
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getPendingDeepLink(PluginCall call) {
        trusted(call, () -> {
            JsonResult result = new JsonResult();
            if (pendingDeepLink != null) result.putString("url", pendingDeepLink);
            pendingDeepLink = null;
            call.resolve(result);
        });
    }

    @PluginMethod
    public void openGoogleOAuth(PluginCall call) {
        trusted(call, () -> {
            try {
                Uri authorization = Uri.parse(call.getString("url", ""));
                String redirectTo = authorization.getQueryParameter("redirect_to");
                String challenge = authorization.getQueryParameter("code_challenge");
                // Every parameter that is read must appear exactly once, so the value
                // getQueryParameter checks is the only one present. The code_challenge must be
                // exactly 43 characters from the letters, digits, underscore and hyphen.
                if ("https".equals(authorization.getScheme())
                        && "auth-project.example".equals(authorization.getHost())
                        && "/auth/v1/authorize".equals(authorization.getPath())
                        && authorization.getUserInfo() == null
                        && (authorization.getPort() == -1 || authorization.getPort() == 443)
                        && authorization.getFragment() == null
                        && "google".equals(authorization.getQueryParameter("provider"))
                        && authorization.getQueryParameters("provider").size() == 1
                        && authorization.getQueryParameters("redirect_to").size() == 1
                        && isRedirect(redirectTo)
                        && "s256".equals(authorization.getQueryParameter("code_challenge_method"))
                        && authorization.getQueryParameters("code_challenge_method").size() == 1
                        && challenge != null
                        && challenge.matches("[A-Za-z0-9_-]{43}")
                        && authorization.getQueryParameters("code_challenge").size() == 1) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, authorization));
                    call.resolve();
                } else {
                    call.reject("Google sign-in URL is not valid.", null, null);
                }
            } catch (Exception e) {
                call.reject("Could not open Google sign-in. Please try again.", null, e);
            }
        });
    }

    private static boolean checkOAuthErrorParam(String name) {
        return (
                name.equals("error") || name.equals("error_code") || name.equals("error_description")
        );
    }

    // Posts the action only while the WebView shows the bundled app at https://localhost.
    private void trusted(PluginCall call, Runnable action) {
        getBridge().execute(() -> {
            try {
                Uri current = Uri.parse(getBridge().webView.getUrl());
                if ("https".equals(current.getScheme())
                        && "localhost".equals(current.getHost())
                        && current.getUserInfo() == null
                        && (current.getPort() == -1 || current.getPort() == 443)) {
                    // The action is queued on mainHandler instead of running inside this executed
                    // task, so it runs as a later step. A current URL that fails to parse ends in
                    // the rejection below.
                    getBridge().mainHandler.post(action);
                    return;
                }
            } catch (Exception ignored) {
            }
            call.reject("Sign-in requests must come from Larkspur Desk.", null, null);
        });
    }
}
