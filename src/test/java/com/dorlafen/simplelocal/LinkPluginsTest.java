/*
 * Checks which links the ExternalLink and LocalOAuth plugins open, and which deep links and
 * sign-in callbacks the app keeps. Opening cases assert an ACTION_VIEW intent for the exact URL.
 * Refused cases assert the rejection message and that nothing was started. Links handed to the
 * running app are classified by taken, which reads both pending queues after page.intent. The last
 * test loads other origins and expects both plugins to refuse calls from them.
 */
package com.dorlafen.simplelocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.JsonResult;

@RunWith(RobolectricTestRunner.class)
public class LinkPluginsTest {
    private static final String PAYPAL = "https://www.paypal.com/webapps/billing/subscriptions?ba_token=BA-1";
    /**
     * 48 hex characters. The tests below refuse it when shortened by two or upper-cased.
     */
    private static final String ATTEMPT = "0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String CALLBACK = "vindopulsesimplelocal://auth/callback?attempt=" + ATTEMPT + "&code=abc.DEF-123";
    /**
     * The callback address, percent-encoded as it appears in the sign-in URL's redirect_to
     * parameter.
     */
    private static final String REDIRECT = "vindopulsesimplelocal%3A%2F%2Fauth%2Fcallback%3Fattempt%3D" + ATTEMPT;
    /**
     * 43 URL-safe Base64 characters, and one character fewer is refused.
     */
    private static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNO_-";
    private static final String GOOGLE = "https://auth-project.example/auth/v1/authorize?provider=google&redirect_to=" + REDIRECT
        + "&code_challenge_method=s256&code_challenge=" + CHALLENGE;

    /**
     * Starts with no launch link, so nothing is pending at first. JUnit builds a new instance, and
     * so a new page, for each test.
     */
    private final Page page = new Page(null);

    private static String url(Page.Outcome outcome) {
        // Null when the result has no url, which is how an empty pending queue reads.
        return outcome.data.optString("url", null);
    }

    private void assertOpens(String plugin, String method, String url) throws Exception {
        Page.Outcome outcome = page.call(plugin, method, new JSONObject().put("url", url).toString());
        // Uses the rejection message as the assertion text, so a failing case shows why it was
        // refused.
        assertNull(outcome.message, outcome.message);
        // page.started takes the next started intent, whose data must be the URL unchanged.
        Intent started = page.started();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    private void assertRefused(String plugin, String method, String message, String... urls) throws Exception {
        for (String url : urls) {
            assertEquals(url, message, page.call(plugin, method, new JSONObject().put("url", url).toString()).message);
            // No intent may be started for any refused URL.
            assertNull(url, page.started());
        }
    }

    /** Where the app puts a link that Android hands it while running: "callback", "deepLink" or "dropped". */
    private String taken(String link) throws Exception {
        // Reads both queues each time, so each call also empties them before the next link. A link
        // found in neither counts as dropped.
        page.intent(link);
        String callback = url(page.call("LocalOAuth", "getPendingOAuthCallback", "{}"));
        String deepLink = url(page.call("LocalOAuth", "getPendingDeepLink", "{}"));
        return link.equals(callback) ? "callback" : link.equals(deepLink) ? "deepLink" : "dropped";
    }

    @Test
    public void openPayPalCheckoutOpensVerifiedLinks() throws Exception {
        assertOpens("ExternalLink", "openPayPalCheckout", PAYPAL);
        // An explicit default port of 443 is still accepted.
        assertOpens("ExternalLink", "openPayPalCheckout", "https://www.paypal.com:443/webapps/billing/subscriptions/x");
    }

    @Test
    public void openPayPalCheckoutRefusesOtherLinks() throws Exception {
        // Refused: plain http, the domain without www, user info, a non-default port, a path
        // outside subscriptions, and an empty URL.
        assertRefused("ExternalLink", "openPayPalCheckout", "Use a verified PayPal checkout link.",
            "http://www.paypal.com/webapps/billing/subscriptions", "https://paypal.com/webapps/billing/subscriptions",
            "https://a@www.paypal.com/webapps/billing/subscriptions", "https://www.paypal.com:8443/webapps/billing/subscriptions",
            "https://www.paypal.com/signin", "");
    }

    @Test
    public void openGoogleOAuthOpensAuthorizeUrl() throws Exception {
        assertOpens("LocalOAuth", "openGoogleOAuth", GOOGLE);
    }

    @Test
    public void openGoogleOAuthRefusesOtherUrls() throws Exception {
        // Each variant changes one part: the host, the scheme, the provider, a repeated provider,
        // the challenge method, the challenge length, an added fragment, an extra redirect
        // parameter, the redirect host, or the attempt's case.
        assertRefused("LocalOAuth", "openGoogleOAuth", "Google sign-in URL is not valid.",
            GOOGLE.replace("auth-project.example", "evil.example"), GOOGLE.replace("https:", "http:"),
            GOOGLE.replace("provider=google", "provider=github"), GOOGLE + "&provider=google",
            GOOGLE.replace("s256", "plain"), GOOGLE.replace(CHALLENGE, CHALLENGE.substring(1)), GOOGLE + "#x",
            GOOGLE.replace(REDIRECT, REDIRECT + "%26x%3D1"), GOOGLE.replace(REDIRECT, REDIRECT.replace("auth", "open")),
            GOOGLE.replace(ATTEMPT, ATTEMPT.toUpperCase()));
        // An opaque redirect makes the redirect check throw: the sign-in is refused the same way.
        assertRefused("LocalOAuth", "openGoogleOAuth", "Could not open Google sign-in. Please try again.",
            GOOGLE.replace(REDIRECT, "mailto%3Ax"));
    }

    @Test
    public void coldStartLinksAreHeldAndHandedOutOnce() throws Exception {
        // A Page built with a link acts as a cold start. The link waits in its queue until read
        // once, and then reads back as null.
        Page callbackStart = new Page(CALLBACK);
        assertEquals(CALLBACK, url(callbackStart.call("LocalOAuth", "getPendingOAuthCallback", "{}")));
        assertNull(url(callbackStart.call("LocalOAuth", "getPendingOAuthCallback", "{}")));
        Page deepLinkStart = new Page("vindopulsesimplelocal://billing/cancel");
        assertEquals("vindopulsesimplelocal://billing/cancel", url(deepLinkStart.call("LocalOAuth", "getPendingDeepLink", "{}")));
        assertNull(url(deepLinkStart.call("LocalOAuth", "getPendingDeepLink", "{}")));
    }

    @Test
    public void runningLinksGoToListenersOrWait() throws Exception {
        // With no listener registered, a link that arrives while the app runs waits in the pending
        // queue.
        assertEquals("callback", taken(CALLBACK));
        // Once listeners exist, links go straight to them as events, and the pending queue stays
        // empty.
        List<JsonResult> callbacks = page.listen("LocalOAuth", "oauthCallback");
        List<JsonResult> deepLinks = page.listen("LocalOAuth", "appDeepLink");
        page.intent(CALLBACK);
        page.intent("vindopulsesimplelocal://open");
        assertEquals(CALLBACK, callbacks.get(0).getString("url"));
        assertEquals("vindopulsesimplelocal://open", deepLinks.get(0).getString("url"));
        assertNull(url(page.call("LocalOAuth", "getPendingOAuthCallback", "{}")));
    }

    @Test
    public void deepLinkRules() throws Exception {
        // Accepted: open with or without a trailing slash, recovery with a token_hash of allowed
        // characters, billing cancel, and billing return with or without an upper-case
        // subscription id.
        String[] accepted = {"vindopulsesimplelocal://open", "vindopulsesimplelocal://open/",
            "vindopulsesimplelocal://auth/recovery?token_hash=abcdefgh.ijk_lm-~", "vindopulsesimplelocal://billing/cancel",
            "vindopulsesimplelocal://billing/return", "vindopulsesimplelocal://billing/return?subscription_id=I-ABC123"};
        for (String link : accepted) assertEquals(link, "deepLink", taken(link));
        // Refused: a query, path, fragment, user info or port on open; another scheme; a short or
        // repeated token_hash; extra parameters on billing links; a lower-case subscription id; an
        // unknown host; and open/ with a 2048-character query.
        String[] refused = {"vindopulsesimplelocal://open?x=1", "vindopulsesimplelocal://open/x", "vindopulsesimplelocal://open#x",
            "vindopulsesimplelocal://u@open", "vindopulsesimplelocal://open:1", "https://open",
            "vindopulsesimplelocal://auth/recovery?token_hash=short",
            "vindopulsesimplelocal://auth/recovery?token_hash=abcdefghijklmnop&token_hash=abcdefghijklmnop",
            "vindopulsesimplelocal://billing/cancel?x=1", "vindopulsesimplelocal://billing/return?subscription_id=I-abc123",
            "vindopulsesimplelocal://billing/return?subscription_id=I-ABC123&x=1", "vindopulsesimplelocal://other",
            "vindopulsesimplelocal://open/?" + "a".repeat(2048)};
        for (String link : refused) assertEquals(link, "dropped", taken(link));
    }

    @Test
    public void callbackRules() throws Exception {
        String base = "vindopulsesimplelocal://auth/callback?attempt=" + ATTEMPT;
        // Accepted: a code in the query, or error or error_code in the fragment, each after the
        // 48-character attempt.
        String[] accepted = {CALLBACK, base + "#error=access_denied&error_description=Denied",
            base + "#error_code=otp_expired"};
        for (String link : accepted) assertEquals(link, "callback", taken(link));
        // Refused: no code, a short attempt, a repeated attempt, extra parameters, a fragment
        // beside a code, a code containing +, error_description without error, an unknown or
        // repeated fragment key, an encoded space in error, and user info.
        String[] refused = {base, base.replace(ATTEMPT, ATTEMPT.substring(2)), base + "&attempt=" + ATTEMPT + "&code=a",
            CALLBACK + "&x=1", CALLBACK + "#error=a", CALLBACK.replace("abc.DEF-123", "a+b"), base + "#error_description=only",
            base + "#error=a&state=b", base + "#error=a&error=b", base + "#error=a%20b", "vindopulsesimplelocal://u@auth/callback?attempt=" + ATTEMPT + "&code=a"};
        for (String link : refused) assertEquals(link, "dropped", taken(link));
    }

    @Test
    public void callsFromAnyOtherPageAreRefused() throws Exception {
        for (String url : new String[] {"https://evil.example/", "http://localhost/", "https://localhost:8443/", "https://u@localhost/"}) {
            page.open(url);
            // Both plugins check the calling page: ExternalLink when asked to open a link, and
            // LocalOAuth even for a read of pending links.
            assertEquals("External link requests must come from Larkspur Desk.",
                page.call("ExternalLink", "openPayPalCheckout", new JSONObject().put("url", PAYPAL).toString()).message);
            assertEquals("Sign-in requests must come from Larkspur Desk.", page.call("LocalOAuth", "getPendingDeepLink", "{}").message);
        }
        // None of the refused calls starts an activity.
        assertNull(page.started());
    }
}
