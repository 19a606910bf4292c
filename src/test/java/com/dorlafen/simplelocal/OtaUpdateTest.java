/*
 * Robolectric tests drive the OtaUpdate plugin through Page and check its JSON results, its
 * otaProgress event phases and the fields of the OtaBundleManager reached through the running
 * activity. Each test writes bundle archives and a manifest.json under a temporary folder served
 * by UpdateServer, then calls plugin methods with JSON arguments. Every bundle is signed with a
 * key generated here rather than one the app holds, so any path that reaches signature
 * verification ends in SIGNATURE_FAILED, and the tests check what happens up to and around that
 * failure. Several tests restart the page to check what the manager keeps on disk across launches.
 */
package com.dorlafen.simplelocal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.JsonResult;
import unnamed.KeystoreStandIn;
import unnamed.OtaBundleManager;
import unnamed.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    /**
     * Bundle URLs in meta are built on this prefix; its path matches the production folder created
     * under the temporary root that the UpdateServer is given.
     */
    private static final String PREFIX = "https://updates.example/bundles/simple-local/production/";
    /**
     * Expected whenever a bundle gets as far as its signature check, since meta signs with
     * otherKey.
     */
    private static final String SIGNATURE_FAILED = "OTA bundle ECDSA P-256 signature verification failed.";
    /**
     * Static and generated lazily, so one key pair is shared by every test in the run.
     */
    private static KeyPair otherKey;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path production;
    private UpdateServer server;
    private Page page;

    @Before
    public void start() throws Exception {
        KeystoreStandIn.install();
        // Creates the folder matching PREFIX's path, where meta and publish write bundles and
        // manifest.json.
        production = Files.createDirectories(folder.getRoot().toPath().resolve("bundles/simple-local/production"));
        server = new UpdateServer(folder.getRoot().toPath());
        // A null launch URL makes Page start the activity with a plain ACTION_MAIN intent.
        page = new Page(null);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Read again on every use: page.restart builds a new activity, so a manager reference kept
     * from before a restart would be stale.
     */
    private OtaBundleManager m() {
        return page.activity.otaManager;
    }

    /**
     * A rejection fails the test with its message; a call that times out has neither data nor
     * message, passes this check and returns null.
     */
    private JSONObject call(String method, String json) throws Exception {
        Page.Outcome outcome = page.call("OtaUpdate", method, json);
        assertNull(outcome.message, outcome.message);
        return outcome.data;
    }

    /** A forced check, whatever checks came before. */
    private JSONObject check() throws Exception {
        // Zeroing lastSyncMs before the forced call keeps repeated check() calls in one test clear
        // of the manual-cooldown skip seen in checkForUpdateCooldowns.
        m().lastSyncMs = 0L;
        return call("checkForUpdate", "{\"force\":true}");
    }

    /**
     * Each entry holds an HTML comment naming it, e.g. "index.html" holds "<!-- index.html -->",
     * so archives with different name lists have different bytes and hashes.
     */
    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the zip stream, which writes the archive's central directory,
        // before toByteArray reads the buffer.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("<!-- " + name + " -->").getBytes(UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Formats each digest byte as two lowercase hex digits, giving a 64-character string.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** A bundle signed as the release tooling would, but with a key that the app does not hold. */
    private JSONObject meta(long build, String version, String minNative, byte[] bundle) throws Exception {
        if (otherKey == null) otherKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // For build 5 this is "bundle-5.vpbundle", the file name the bad-URL cases in
        // checkForUpdateRefusesBadManifestsAndBundles vary.
        String name = "bundle-" + build + ".vpbundle";
        Files.write(production.resolve(name), bundle);
        JSONObject meta = new JSONObject().put("channel", "simple-local").put("bundleVersion", version).put("bundleBuild", build)
            .put("minNativeVersion", minNative).put("sha256", sha256(bundle)).put("url", PREFIX + name).put("bytes", bundle.length);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(otherKey.getPrivate());
        // The signed text joins fields with "|", e.g. "vpbundle-v1|simple-local|1.2.0|5|1.0.0|"
        // plus the hex hash for meta(5, "1.2.0", "1.0.0", bundle); url and bytes are not part of
        // it.
        signer.update(("vpbundle-v1|simple-local|" + version + "|" + build + "|" + minNative + "|" + sha256(bundle)).getBytes(UTF_8));
        // The signature bytes from SHA256withECDSA are DER-encoded and stored as standard Base64.
        return meta.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private JSONObject publish(JSONObject meta) throws Exception {
        // Overwrites any earlier manifest, and returns meta unchanged so a caller can keep it, as
        // the staged-build case does.
        Files.write(production.resolve("manifest.json"), meta.toString().getBytes(UTF_8));
        return meta;
    }

    /** Puts a bundle and its meta where the manager keeps one of its pairs (staged, active or previous). */
    private static void place(java.io.File bundleFile, java.io.File metaFile, byte[] bundle, Object meta) throws Exception {
        // The manager's folders may not exist yet, so the parent is created first; meta may be a
        // JSONObject or a raw JSON string such as "{}".
        Files.createDirectories(bundleFile.toPath().getParent());
        Files.write(bundleFile.toPath(), bundle);
        Files.write(metaFile.toPath(), meta.toString().getBytes(UTF_8));
    }

    private static List<String> phases(List<JsonResult> events) {
        List<String> phases = new ArrayList<>();
        // Events are appended under the same list lock by Page.listen, possibly from another
        // thread, so reading holds it too.
        synchronized (events) {
            for (JsonResult event : events) phases.add(event.optString("phase"));
        }
        return phases;
    }

    @Test
    public void checkForUpdateDownloadsWithProgressAndStopsAtTheSignature() throws Exception {
        // Listening starts before the call so the first "checking" event is captured.
        List<JsonResult> events = page.listen("OtaUpdate", "otaProgress");
        byte[] bundle = zip("index.html", "app-bundle.js");
        publish(meta(5, "1.2.0", "1.0.0", bundle));
        // A plain forced call is enough here because nothing has set lastSyncMs yet in this fresh
        // page.
        JSONObject result = call("checkForUpdate", "{\"force\":true}");
        assertEquals(SIGNATURE_FAILED, result.getString("error"));
        assertFalse(result.getBoolean("stagedReady"));
        // A bundle that fails verification is not left in the staged slot.
        assertFalse(m().stagedBundleFile.exists());
        assertEquals(List.of("checking", "downloading", "downloading", "downloading", "verifying", "error"), phases(events));
        // Index 3 is the last of the three "downloading" events; it reports every byte received
        // while its percent is 85.
        JsonResult downloaded = events.get(3);
        assertEquals(85, downloaded.getInt("percent"));
        assertEquals(bundle.length, downloaded.getLong("downloadedBytes"));
        assertEquals(bundle.length, downloaded.getLong("totalBytes"));
    }

    @Test
    public void checkForUpdateCooldowns() throws Exception {
        publish(meta(5, "1.2.0", "1.0.0", zip("index.html", "app-bundle.js")));
        // Trace: the first automatic check runs, and the forced check right after also runs.
        assertFalse(call("checkForUpdate", "{}").has("skipped"));
        // Automatic checks never hold off a manual one; each kind is spaced by its own clock.
        assertFalse(call("checkForUpdate", "{\"force\":true}").has("skipped"));
        // A second automatic check is now held off, and a second forced check is held off by the
        // manual clock.
        assertEquals("auto-cooldown", call("checkForUpdate", "{}").getString("reason"));
        assertEquals("manual-cooldown", call("checkForUpdate", "{\"force\":true}").getString("reason"));
        // After a restart an explicit "force":false counts as automatic and is still cooling down,
        // so the auto clock outlived the launch.
        page.restart();
        assertEquals("auto-cooldown", call("checkForUpdate", "{\"force\":false}").getString("reason"));
    }

    @Test
    public void checkForUpdateGatesOnTheNativeVersionBeforeDownloading() throws Exception {
        List<JsonResult> events = page.listen("OtaUpdate", "otaProgress");
        // A minimum native version of 2.0.0 exceeds the wrapperVersion "1.0.0" that status
        // reports, so the check stops before any download.
        publish(meta(5, "1.2.0", "2.0.0", zip("index.html", "app-bundle.js")));
        JSONObject result = check();
        assertTrue(result.getBoolean("updateAvailable"));
        assertTrue(result.getBoolean("nativeUpdateRequired"));
        assertEquals("2.0.0", result.getString("minNativeVersion"));
        // Only two phases: no "downloading" event follows "native-required".
        assertEquals(List.of("checking", "native-required"), phases(events));
        // Republishing the same build with minNativeVersion 1.0.0 clears the gate.
        publish(meta(5, "1.2.0", "1.0.0", zip("index.html", "app-bundle.js")));
        assertFalse(check().getBoolean("nativeUpdateRequired"));
    }

    @Test
    public void checkForUpdateRefusesBadManifestsAndBundles() throws Exception {
        byte[] bundle = zip("index.html", "app-bundle.js");
        // Each row is a manifest field, the value put over a freshly signed manifest, and the
        // error expected: "1.2" and "1.0.x" are refused as versions, a beta-channel path or a .zip
        // name is an untrusted URL, missing.vpbundle passes the URL rule but gets 404 from the
        // server, and the hash of a single byte is well-formed but does not match the download.
        Object[][] cases = {
            {"channel", "simple-remote", "OTA channel mismatch: expected simple-local."},
            {"bundleVersion", "1.2", "Invalid OTA version string."},
            {"minNativeVersion", "1.0.x", "Invalid OTA version string."},
            {"bundleBuild", 0, "Invalid OTA bundleBuild."},
            {"sha256", "ABC", "Invalid OTA sha256."},
            {"signature", "", "Missing OTA signature."},
            {"url", "https://updates.example/bundles/simple-local/beta/bundle-5.vpbundle", "Untrusted OTA bundle URL."},
            {"url", PREFIX + "bundle-5.zip", "Untrusted OTA bundle URL."},
            {"url", PREFIX + "missing.vpbundle", "HTTP 404 fetching OTA resource."},
            {"sha256", sha256(new byte[] {1}), "OTA bundle SHA-256 mismatch."},
        };
        for (Object[] change : cases) {
            // The field is changed after signing, so each listed error has to be reported ahead of
            // the signature failure the stale signature would cause.
            publish(meta(5, "1.2.0", "1.0.0", bundle).put((String) change[0], change[1]));
            // The assertion message names the case, e.g. "channel=simple-remote".
            assertEquals(change[0] + "=" + change[1], change[2], check().getString("error"));
        }
        // With no manifest at all, the 404 from fetching it is reported under lastError.
        Files.delete(production.resolve("manifest.json"));
        assertEquals("HTTP 404 fetching OTA resource.", check().getString("lastError"));
        assertFalse(m().stagedMetaFile.exists());
    }

    @Test
    public void checkForUpdateSkipsBuildsItMayNotTake() throws Exception {
        List<JsonResult> events = page.listen("OtaUpdate", "otaProgress");
        byte[] bundle = zip("index.html", "app-bundle.js");
        // Trace: the active build equals the published build 5, so there is no update.
        m().activeMeta = new JSONObject().put("bundleVersion", "1.2.0").put("bundleBuild", 5L);
        publish(meta(5, "1.2.0", "1.0.0", bundle));
        assertFalse(check().getBoolean("updateAvailable"));
        // A high-water mark of 10 refuses build 9 even though its version is newer.
        m().highWaterBundleBuild = 10L;
        publish(meta(9, "1.3.0", "1.0.0", bundle));
        assertFalse(check().getBoolean("updateAvailable"));
        // A blacklisted build 12 is refused the same way.
        m().blacklistedBuilds.add(12L);
        publish(meta(12, "1.4.0", "1.0.0", bundle));
        assertFalse(check().getBoolean("updateAvailable"));
        // Build 14 is already staged, so the check reports it ready and the phases end in "ready"
        // with no "downloading" event.
        m().stagedMeta = publish(meta(14, "1.5.0", "1.0.0", bundle));
        assertTrue(check().getBoolean("stagedReady"));
        assertEquals(List.of("checking", "up-to-date", "checking", "up-to-date", "checking", "up-to-date", "checking", "ready"), phases(events));
    }

    @Test
    public void applyUpdateWithNothingStagedOrAStagedBundleThatFails() throws Exception {
        // With nothing staged, apply reports applied false.
        assertFalse(call("applyUpdate", "{}").getBoolean("applied"));
        byte[] bundle = zip("index.html", "app-bundle.js");
        JSONObject meta = meta(5, "1.2.0", "1.0.0", bundle);
        // A staged bundle signed with otherKey fails when applied, its files are removed and the
        // failure shows in status.lastError.
        place(m().stagedBundleFile, m().stagedMetaFile, bundle, meta);
        JSONObject result = call("applyUpdate", "{}");
        assertFalse(result.getBoolean("applied"));
        assertEquals(SIGNATURE_FAILED, result.getJSONObject("status").getString("lastError"));
        assertFalse(m().stagedBundleFile.exists());
        // An active bundle that fails its check after the commit is rolled back and its build refused.
        place(m().activeBundleFile, m().activeMetaFile, bundle, meta);
        place(m().stagedBundleFile, m().stagedMetaFile, bundle, meta);
        // Marks build 5, the build of the placed meta, as the one awaiting boot confirmation; this
        // time the failure comes back under the top-level "error" key.
        m().pendingBuild = 5L;
        result = call("applyUpdate", "{}");
        assertEquals(SIGNATURE_FAILED, result.getString("error"));
        assertEquals(List.of(5L), m().blacklistedBuilds);
        assertFalse(m().activeBundleFile.exists());
    }

    @Test
    public void statusAndConfirmBoot() throws Exception {
        JSONObject status = call("status", "{}");
        // A fresh install reports the wrapper version and serves from the app's own assets.
        assertEquals("1.0.0", status.getString("wrapperVersion"));
        assertEquals("native-apk", status.getString("activeSource"));
        m().activeMeta = new JSONObject().put("bundleVersion", "1.2.0").put("bundleBuild", 7L);
        // A build awaiting confirmation after one boot; confirmBoot raises the high-water mark to
        // it, clears pendingBuild and switches the source to "ota-memory".
        m().pendingBuild = 7L;
        m().pendingBootCount = 1;
        status = call("confirmBoot", "{}");
        assertEquals(7L, status.getLong("highWaterBundleBuild"));
        assertEquals("ota-memory", status.getString("activeSource"));
        assertEquals(0L, m().pendingBuild);
        // After a restart the high-water mark is kept and the confirmed build was not blacklisted.
        page.restart();
        assertEquals(7L, call("status", "{}").getLong("highWaterBundleBuild"));
        assertTrue(m().blacklistedBuilds.isEmpty());
    }

    @Test
    public void confirmBootWaitsForACheckInProgress() throws Exception {
        // Lets the test know the check has reached "verifying" before it calls confirmBoot.
        CountDownLatch verifying = new CountDownLatch(1);
        List<JsonResult> events = page.listen("OtaUpdate", "otaProgress");
        // The check holds still for half a second at "verifying", while confirmBoot is called.
        page.listen("OtaUpdate", "otaProgress", event -> {
            if (event.optString("phase").equals("verifying")) {
                verifying.countDown();
                // This listener runs on whatever thread emits the event, so the check stays at
                // "verifying" for 500 ms.
                try { Thread.sleep(500L); } catch (InterruptedException ignored) {}
            }
        });
        publish(meta(5, "1.2.0", "1.0.0", zip("index.html", "app-bundle.js")));
        // send, not call, so the test thread is free to call confirmBoot while the check runs.
        page.send("OtaUpdate", "checkForUpdate", "{\"force\":true}");
        assertTrue(verifying.await(30, TimeUnit.SECONDS));
        call("confirmBoot", "{}");
        List<String> phases = phases(events);
        // Since confirmBoot has returned, the check's final "error" phase already being recorded
        // means confirmBoot waited for the check to finish.
        assertEquals("error", phases.get(phases.size() - 1));
    }

    @Test
    public void trustedTimeOnlyRisesAndOutlivesARestart() throws Exception {
        // Trace: 1000 is taken; a lower candidate of 900.5 leaves 1000.
        assertEquals(1000L, call("advanceTrustedTime", "{\"ms\":1000}").getLong("lastTrustedTimeMs"));
        assertEquals(1000L, call("advanceTrustedTime", "{\"candidateMs\":900.5}").getLong("lastTrustedTimeMs"));
        // With ms 2000 and candidateMs 5000 the result is 2000, so the larger candidate did not
        // raise it here; an empty call leaves the value unchanged and a restart keeps it.
        assertEquals(2000L, call("advanceTrustedTime", "{\"ms\":2000,\"candidateMs\":5000}").getLong("lastTrustedTimeMs"));
        assertEquals(2000L, call("advanceTrustedTime", "{}").getLong("lastTrustedTimeMs"));
        page.restart();
        assertEquals(2000L, call("getTrustedTime", "{}").getLong("lastTrustedTimeMs"));
    }

    @Test
    public void revocationFloorsOnlyRiseAndKeepTheHighestSixteen() throws Exception {
        // Trace: owner "o" gets 500, a lower 300 leaves 500, and " o " is the same owner after
        // trimming, raising it to 800.
        assertEquals(500L, call("recordRevocationFloor", "{\"ownerId\":\"o\",\"floorMs\":500}").getLong("floorMs"));
        assertEquals(500L, call("recordRevocationFloor", "{\"ownerId\":\"o\",\"floorMs\":300}").getLong("floorMs"));
        assertEquals(800L, call("recordRevocationFloor", "{\"ownerId\":\" o \",\"floorMs\":800}").getLong("floorMs"));
        assertEquals(800L, call("getRevocationFloor", "{\"ownerId\":\"o\"}").getLong("floorMs"));
        // An empty owner and a 129-character owner are refused and report 0.
        for (String owner : new String[] {"", "x".repeat(129)}) {
            assertEquals(0L, call("recordRevocationFloor", new JSONObject().put("ownerId", owner).put("floorMs", 900).toString()).getLong("floorMs"));
        }
        // Adds sixteen owners with floors 1001 to 1016, making seventeen in all.
        for (int i = 1; i <= 16; i++) call("recordRevocationFloor", "{\"ownerId\":\"f" + i + "\",\"floorMs\":" + (1000 + i) + "}");
        page.restart();
        // After the restart "o", whose 800 was the lowest of the seventeen, is gone while f1, the
        // lowest kept at 1001, remains: only the highest sixteen survive.
        assertEquals(0L, call("getRevocationFloor", "{\"ownerId\":\"o\"}").getLong("floorMs"));
        assertEquals(1001L, call("getRevocationFloor", "{\"ownerId\":\"f1\"}").getLong("floorMs"));
        assertEquals(1016L, call("getRevocationFloor", "{\"ownerId\":\"f16\"}").getLong("floorMs"));
    }

    @Test
    public void trustStateIsRestoredFromTheAnchor() throws Exception {
        call("advanceTrustedTime", "{\"ms\":1000}");
        call("recordRevocationFloor", "{\"ownerId\":\"o\",\"floorMs\":500}");
        // Runs twice: once with the primary trust file deleted, once with it replaced by
        // unreadable state; each time the values come back from the sealed anchor after a restart.
        for (String primary : new String[] {null, "{\"sealed\":false}"}) {
            if (primary == null) Files.delete(m().trustStateFile.toPath());
            else Files.write(m().trustStateFile.toPath(), primary.getBytes(UTF_8));
            page.restart();
            assertEquals(1000L, call("getTrustedTime", "{}").getLong("lastTrustedTimeMs"));
            assertEquals(500L, call("getRevocationFloor", "{\"ownerId\":\"o\"}").getLong("floorMs"));
            assertEquals("Primary OTA trust state missing or unreadable; restored floor from sealed shadow anchor.",
                call("status", "{}").getString("lastError"));
        }
    }

    @Test
    public void anUnconfirmedBootIsRolledBackAtTheNextStart() throws Exception {
        byte[] previous = zip("index.html", "app-bundle.js", "previous.js");
        // A previous build 4 and an active bundle with empty meta are in place, with build 9
        // awaiting confirmation and saved to disk.
        place(m().previousBundleFile, m().previousMetaFile, previous, meta(4, "1.1.0", "1.0.0", previous));
        place(m().activeBundleFile, m().activeMetaFile, zip("index.html", "app-bundle.js"), "{}");
        m().pendingBuild = 9L;
        m().saveTrustState();
        page.restart();
        // The first restart without confirmBoot counts one pending boot.
        assertEquals(1, m().pendingBootCount);
        page.restart();
        // The second unconfirmed restart rolls back: build 9 is cleared and blacklisted, and the
        // previous bundle's bytes become the active ones.
        assertEquals(0L, m().pendingBuild);
        assertEquals(List.of(9L), m().blacklistedBuilds);
        assertArrayEquals(previous, Files.readAllBytes(m().activeBundleFile.toPath()));
        // The restored bundle fails its signature check, so the app's own assets stay.
        assertEquals(SIGNATURE_FAILED, call("status", "{}").getString("lastError"));
        // With no verified bundle in memory, the WebView is left to serve the app's own assets.
        assertNull(m().bundleCache);
        page.restart();
        // The blacklist outlives another restart, so build 9 is still refused.
        publish(meta(9, "1.3.0", "1.0.0", previous));
        assertFalse(check().getBoolean("updateAvailable"));
    }

    @Test
    public void theWebViewShowsTheActiveBundle() throws Exception {
        // The client MainActivity installed on its WebView, read through the Robolectric shadow.
        WebViewClient client = shadowOf(page.activity.getBridge().webView).getWebViewClient();
        // With no bundle in memory the request is left to the WebView.
        assertNull(client.shouldInterceptRequest(null, request("https://localhost/")));
        // Once a bundle is in memory, "/" is answered from its index.html as text/html, named
        // files are served, unknown paths get 404, and other hosts are still left to the WebView.
        m().bundleCache = Map.of("index.html", "<p>ota</p>".getBytes(UTF_8), "app-bundle.js", "go()".getBytes(UTF_8));
        WebResourceResponse index = client.shouldInterceptRequest(null, request("https://localhost/"));
        assertEquals("<p>ota</p>", new String(index.getData().readAllBytes(), UTF_8));
        assertEquals("text/html", index.getMimeType());
        assertEquals("go()", new String(client.shouldInterceptRequest(null, request("https://localhost/app-bundle.js")).getData().readAllBytes(), UTF_8));
        assertEquals(404, client.shouldInterceptRequest(null, request("https://localhost/missing.js")).getStatusCode());
        assertNull(client.shouldInterceptRequest(null, request("https://updates.example/")));
    }

    private static WebResourceRequest request(String url) {
        // A GET main-frame request with no headers and no redirect or gesture, for the given URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
