/*
 * Exposes over-the-air web bundle updates to the web layer as plugin methods, delegating storage,
 * signature checks and persisted trust state to one static manager installed through
 * setSharedManager. A check runs on a single background thread: it fetches the manifest, validates
 * it and then reports native-required, up to date, already staged, or downloads, verifies and
 * stages the bundle. applyUpdate promotes the staged files, reloads the active bundle through
 * loadVerifiedBundle and schedules a WebView reload, and a later confirmBoot call clears the
 * pending boot and raises the high-water build. Most manager state is read and changed while
 * holding the manager's own monitor, and every call resolves with defaults when no manager is set.
 */
package com.dorlafen.simplelocal;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.DownloadProgressListener;
import unnamed.OtaBundleManager;
import unnamed.PluginRef;
import unnamed.PluginInfo;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.JsonResult;
import unnamed.PluginMethod;

@PluginInfo(name = "OtaUpdate")
public class OtaUpdatePlugin extends PluginBase {

    /**
     * Fetched with a 65536-byte cap and no progress listener; its JSON must pass validateMeta
     * before any field is used.
     */
    private static final String MANIFEST_URL = "https://updates.example/bundles/simple-local/production/manifest.json";
    /**
     * The manifest's bundle URL must start with this prefix, otherwise a SecurityException ends
     * the check as an error before anything is downloaded.
     */
    private static final String CHANNEL_PREFIX = "https://updates.example/bundles/simple-local/";
    // Minimum spacing between forced (manual) checks.
    private static final long UPDATE_COOLDOWN_MS = 10000L;
    // Minimum spacing between automatic checks (6 hours).
    private static final long AUTO_UPDATE_COOLDOWN_MS = 21600000L;

    /**
     * Each plugin method reads this once into a local, so its null check and later use see the
     * same instance. Null means updates are unsupported, and calls resolve with supported or
     * applied false, or with zero values.
     */
    private static volatile OtaBundleManager sharedManager;
    /**
     * One thread, so a second check queued during a slow download waits and then meets the
     * cooldowns recorded by the first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void setSharedManager(OtaBundleManager manager) {
        sharedManager = manager;
    }

    @Override
    public void load() {
        if (sharedManager != null) {
            // Gives the manager a reference to this plugin instance; checkForUpdate and
            // applyUpdate reassign it on every call, so it follows the most recent instance.
            sharedManager.plugin = new PluginRef(this);
        }
    }

    @Override
    public void handleOnDestroy() {
        // Interrupts a running check and discards queued ones before the base teardown.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        OtaBundleManager m = sharedManager;
        if (m == null) {
            JsonResult offline = new JsonResult();
            offline.putBoolean("supported", false);
            call.resolve(offline);
            return;
        }
        m.plugin = new PluginRef(this);
        // A null result from getBoolean counts as false, so only an explicit true makes the check
        // manual.
        boolean force = Boolean.TRUE.equals(call.getBoolean("force", Boolean.FALSE));
        // The call is resolved later, on the executor thread, by runUpdateCheck.
        executor.execute(new UpdateCheckTask(m, force, call));
    }

    @PluginMethod
    public void applyUpdate(PluginCall call) {
        OtaBundleManager m = sharedManager;
        if (m == null) {
            JsonResult offline = new JsonResult();
            offline.putBoolean("applied", false);
            call.resolve(offline);
            return;
        }
        m.plugin = new PluginRef(this);
        JSONObject out;
        // This is the same monitor used by update checks, confirmBoot, getTrustedTime and
        // recordRevocationFloor.
        synchronized (m) {
            out = new JSONObject();
            try {
                // Both staged files must exist; otherwise nothing is installed and the result
                // carries the current status.
                if (!m.stagedBundleFile.exists() || !m.stagedMetaFile.exists()) {
                    out.put("applied", false);
                    out.put("status", m.getStatus());
                } else {
                    String version = m.stagedMeta != null ? m.stagedMeta.optString("bundleVersion", "") : "";
                    m.emitProgress("installing", 96, 0L, 0L, version, "Installing signed Simple Local bundle...", true, false);
                    // After promotion the active files are loaded again through
                    // loadVerifiedBundle, which fills ref[0] with their metadata; a null map
                    // leaves applied false and the active fields untouched.
                    m.promoteStagedBundle();
                    JSONObject[] ref = new JSONObject[1];
                    Map<String, byte[]> verified = m.loadVerifiedBundle(m.activeBundleFile, m.activeMetaFile, ref);
                    if (verified != null) {
                        m.activeMeta = ref[0];
                        m.bundleCache = verified;
                        m.stagedMeta = null;
                        // When the installed build is the pending one, one boot is marked pending
                        // and saved, and confirmBoot later clears it. For example, pendingBuild 42
                        // with installed build 42 gives pendingBootCount 1.
                        if (m.pendingBuild == m.activeMeta.getLong("bundleBuild")) {
                            m.pendingBootCount = 1;
                            m.saveTrustState();
                        }
                        m.emitProgress("installed", 100, 0L, 0L, m.activeMeta.optString("bundleVersion", ""),
                            "Installed Simple Local v" + m.activeMeta.optString("bundleVersion", "") + ". Reloading...", false, false);
                        out.put("applied", true);
                        out.put("status", m.getStatus());
                    } else {
                        out.put("applied", false);
                        out.put("status", m.getStatus());
                    }
                }
            } catch (Exception e) {
                // Any exception here, including getLong on metadata without bundleBuild, triggers
                // rollback, an error event and applied false.
                m.rollback(e.getMessage());
                m.emitProgress("error", 0, 0L, 0L, "", e.getMessage() != null ? e.getMessage() : "Install failed.", false, false);
                try {
                    out.put("applied", false);
                    out.put("error", e.getMessage());
                    out.put("status", m.getStatus());
                } catch (Exception ignored) {}
            }
        }
        // Resolved before any reload, so the caller receives the result before the page is
        // replaced.
        call.resolve(toJsObject(out));
        // A reload runs only after a successful install with an activity and WebView present; the
        // UI-thread runnable posts the actual reload 250 ms later.
        if (out.optBoolean("applied", false) && getActivity() != null && this.bridge != null && this.bridge.webView != null) {
            getActivity().runOnUiThread(new ReloadRunnable(this, true));
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        OtaBundleManager m = sharedManager;
        if (m == null) {
            JsonResult offline = new JsonResult();
            offline.putBoolean("supported", false);
            call.resolve(offline);
            return;
        }
        call.resolve(toJsObject(m.getStatus()));
    }

    @PluginMethod
    public void confirmBoot(PluginCall call) {
        OtaBundleManager m = sharedManager;
        if (m == null) {
            JsonResult offline = new JsonResult();
            offline.putBoolean("supported", false);
            call.resolve(offline);
            return;
        }
        JSONObject status;
        synchronized (m) {
            if (m.activeMeta != null) {
                // A missing bundleBuild reads as 0, which can only match a pendingBuild of 0.
                long build = m.activeMeta.optLong("bundleBuild", 0L);
                // highWaterBundleBuild only ever rises. It is the floor below which runUpdateCheck
                // refuses remote builds.
                if (build > m.highWaterBundleBuild) m.highWaterBundleBuild = build;
                if (m.pendingBuild == build) {
                    m.pendingBuild = 0L;
                    m.pendingBootCount = 0;
                }
                // Saved whenever active metadata exists, even if no field changed.
                m.saveTrustState();
            }
            status = m.getStatus();
        }
        call.resolve(toJsObject(status));
    }

    @PluginMethod
    public void advanceTrustedTime(PluginCall call) {
        OtaBundleManager m = sharedManager;
        // Accepts ms or, failing that, candidateMs; the fraction is dropped, and an absent value
        // becomes 0. The manager returns the resulting trusted time, or 0 is reported when there
        // is no manager.
        Double msOption = call.getDouble("ms");
        if (msOption == null) msOption = call.getDouble("candidateMs");
        long candidate = msOption != null ? msOption.longValue() : 0L;
        long last = m != null ? m.advanceTrustedTime(candidate) : 0L;
        JsonResult out = new JsonResult();
        out.put("lastTrustedTimeMs", last);
        call.resolve(out);
    }

    @PluginMethod
    public void getTrustedTime(PluginCall call) {
        OtaBundleManager m = sharedManager;
        long last;
        if (m != null) {
            synchronized (m) {
                // Loads persisted trust state first, so the value returned is not a default from
                // before loading.
                m.ensureTrustLoaded();
                last = m.lastTrustedTimeMs;
            }
        } else {
            last = 0L;
        }
        JsonResult out = new JsonResult();
        out.put("lastTrustedTimeMs", last);
        call.resolve(out);
    }

    @PluginMethod
    public void getRevocationFloor(PluginCall call) {
        OtaBundleManager m = sharedManager;
        String ownerId = call.getString("ownerId", "");
        // Read without taking the manager's monitor, and the owner id is passed as given.
        long floor = m != null ? m.getRevokedFloor(ownerId) : 0L;
        JsonResult out = new JsonResult();
        out.put("floorMs", floor);
        call.resolve(out);
    }

    @PluginMethod
    public void recordRevocationFloor(PluginCall call) {
        OtaBundleManager m = sharedManager;
        String ownerId = call.getString("ownerId", "");
        Double floorOption = call.getDouble("floorMs");
        long candidate = floorOption != null ? floorOption.longValue() : 0L;
        long next = 0L;
        if (m != null) {
            synchronized (m) {
                m.ensureTrustLoaded();
                // Trimmed owner ids that are empty or longer than 128 characters store nothing and
                // report 0.
                String cleanOwner = ownerId != null ? ownerId.trim() : "";
                if (!cleanOwner.isEmpty() && cleanOwner.length() <= 128) {
                    long current = m.getRevokedFloor(cleanOwner);
                    // A floor only rises. With current 500, a candidate of 300 keeps 500 and saves
                    // nothing; a candidate of 800 stores 800, applies trimRevokedFloors and saves.
                    // A candidate of 0 or less returns the current floor.
                    next = candidate > 0L ? Math.max(current, candidate) : current;
                    if (next > current) {
                        m.revokedFloors.put(cleanOwner, next);
                        m.trimRevokedFloors();
                        m.saveTrustState();
                    }
                }
            }
        }
        JsonResult out = new JsonResult();
        // The resulting floor, or 0 when the owner id is rejected or there is no manager.
        out.put("floorMs", next);
        call.resolve(out);
    }

    public void emitOtaProgress(JSONObject data) {
        try {
            // The data is serialized and reparsed into a JsonResult; null is skipped and any
            // failure is swallowed, so progress reporting never breaks the caller.
            if (data != null) notifyListeners("otaProgress", new JsonResult(data.toString()));
        } catch (Exception ignored) {}
    }

    private static void reloadWebView(OtaUpdatePlugin plugin) {
        if (plugin.bridge != null && plugin.bridge.webView != null) {
            plugin.bridge.webView.reload();
        }
    }

    private static void scheduleWebViewReload(OtaUpdatePlugin plugin) {
        // Assumes bridge and bridge.webView are non-null. applyUpdate checks both before posting the
        // runnable that calls this.
        plugin.bridge.webView.postDelayed(new ReloadRunnable(plugin, false), 250L);
    }

    /**
     * Holds the manager's monitor for the whole check, download included, so applyUpdate,
     * confirmBoot and the trust-time calls wait until it finishes.
     */
    private static void runUpdateCheck(OtaBundleManager m, boolean force, PluginCall call) {
        JSONObject out;
        synchronized (m) {
            m.ensureTrustLoaded();
            long now = System.currentTimeMillis();
            // Manual checks use lastSyncMs and automatic ones use lastCheckedAt. A forced check at
            // 105000 after one at 100000 is 5000 ms apart, under 10000, so it is skipped as
            // manual-cooldown. A forced check ignores the six-hour automatic window.
            if (force && now - m.lastSyncMs < UPDATE_COOLDOWN_MS) {
                out = m.getStatus();
                try { out.put("skipped", true); out.put("reason", "manual-cooldown"); } catch (Exception ignored) {}
            } else if (!force && m.lastCheckedAt > 0 && now - m.lastCheckedAt < AUTO_UPDATE_COOLDOWN_MS) {
                out = m.getStatus();
                try { out.put("skipped", true); out.put("reason", "auto-cooldown"); } catch (Exception ignored) {}
            } else {
                // Timestamps are saved before the network fetch, so a failed check still starts
                // the cooldown.
                if (force) m.lastSyncMs = now;
                m.lastCheckedAt = now;
                m.saveTrustState();
                // Clears results of the previous check, so the status returned describes only this
                // one.
                m.lastError = "";
                m.nativeUpdateRequired = false;
                m.minNativeVersion = "";
                m.emitProgress("checking", 5, 0L, 0L, "", "Checking Simple Local updates...", false, false);
                try {
                    byte[] metaBytes = OtaBundleManager.fetchBundle(MANIFEST_URL, 65536, null, 0L);
                    JSONObject meta = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
                    OtaBundleManager.validateMeta(meta);
                    String bundleUrl = meta.getString("url");
                    // Only accept bundles served from this release channel.
                    if (!bundleUrl.startsWith(CHANNEL_PREFIX)) throw new SecurityException("OTA bundle URL outside channel prefix.");
                    String remoteVersion = meta.getString("bundleVersion");
                    long remoteBuild = meta.getLong("bundleBuild");
                    String minNative = meta.getString("minNativeVersion");
                    long expectedBytes = meta.optLong("bytes", 0L);
                    // With no active bundle, build 0 and the wrapper version stand in for the
                    // active bundle.
                    long activeBuild = m.activeMeta != null ? m.activeMeta.optLong("bundleBuild", 0L) : 0L;
                    String activeVersion = m.activeMeta != null ? m.activeMeta.optString("bundleVersion", m.wrapperVersion) : m.wrapperVersion;
                    // The native version test comes first, so a bundle needing a newer wrapper is
                    // never downloaded, whatever its build.
                    if (OtaBundleManager.compareVersions(m.wrapperVersion, minNative) < 0) {
                        m.nativeUpdateRequired = true;
                        m.minNativeVersion = minNative;
                        m.emitProgress("native-required", 100, 0L, 0L, remoteVersion, "New Android APK " + minNative + " required.", false, true);
                        out = m.getStatus();
                        out.put("updateAvailable", true);
                    } else if (remoteBuild <= activeBuild && OtaBundleManager.compareVersions(remoteVersion, activeVersion) <= 0) {
                        m.emitProgress("up-to-date", 100, 0L, 0L, activeVersion, "Simple Local v" + activeVersion + " is up to date.", false, false);
                        out = m.getStatus();
                        out.put("updateAvailable", false);
                    } else if (remoteBuild < m.highWaterBundleBuild || m.blacklistedBuilds.contains(remoteBuild)) {
                        // Never go below the highest confirmed build or onto a rejected one.
                        m.emitProgress("up-to-date", 100, 0L, 0L, activeVersion, "Simple Local v" + activeVersion + " is up to date.", false, false);
                        out = m.getStatus();
                        out.put("updateAvailable", false);
                    } else if (m.stagedMeta != null
                        && m.stagedMeta.optLong("bundleBuild", 0L) == remoteBuild
                        && meta.getString("sha256").equals(m.stagedMeta.optString("sha256", ""))) {
                        m.emitProgress("ready", 100, expectedBytes, expectedBytes, remoteVersion, "Update v" + remoteVersion + " staged and ready.", true, false);
                        out = m.getStatus();
                        out.put("updateAvailable", true);
                        out.put("stagedReady", true);
                    } else {
                        m.emitProgress("downloading", 10, 0L, expectedBytes, remoteVersion, "Downloading Simple Local v" + remoteVersion + "...", false, false);
                        // Capped at MAX_BUNDLE_BYTES, with progress reported against the size
                        // declared in the manifest.
                        byte[] bundleBytes = OtaBundleManager.fetchBundle(bundleUrl, OtaBundleManager.MAX_BUNDLE_BYTES, new DownloadProgressListener(m, expectedBytes, remoteVersion), expectedBytes);
                        m.emitProgress("verifying", 86, bundleBytes.length, bundleBytes.length, remoteVersion, "Verifying ECDSA signature for v" + remoteVersion + "...", false, false);
                        // The signature is checked and the bundle extracted before any staged file
                        // is written, so a throw at either step leaves no staged bundle.
                        OtaBundleManager.verifySignature(bundleBytes, meta);
                        OtaBundleManager.extractBundle(bundleBytes);
                        m.emitProgress("staging", 94, bundleBytes.length, bundleBytes.length, remoteVersion, "Preparing v" + remoteVersion + " for install...", false, false);
                        if (!m.otaDir.exists()) m.otaDir.mkdirs();
                        // Bundle first, metadata second, and stagedMeta is set only after both
                        // writes succeed; applyUpdate requires both files.
                        OtaBundleManager.writeAtomically(m.stagedBundleFile, bundleBytes);
                        OtaBundleManager.writeAtomically(m.stagedMetaFile, meta.toString(2).getBytes(StandardCharsets.UTF_8));
                        m.stagedMeta = meta;
                        m.emitProgress("ready", 100, bundleBytes.length, bundleBytes.length, remoteVersion, "Simple Local v" + remoteVersion + " ready to install.", true, false);
                        out = m.getStatus();
                        out.put("updateAvailable", true);
                        out.put("stagedReady", true);
                    }
                } catch (Exception e) {
                    // Network, JSON, validation, channel, signature and write failures all end
                    // here, and the message is kept in lastError and returned under error.
                    m.lastError = e.getMessage() != null ? e.getMessage() : "OTA check failed.";
                    m.emitProgress("error", 0, 0L, 0L, "", m.lastError, false, false);
                    out = m.getStatus();
                    try { out.put("error", m.lastError); } catch (Exception ignored) {}
                }
            }
        }
        // Resolved after the monitor is released.
        call.resolve(toJsObject(out));
    }

    /**
     * Converts by serializing the JSON text: null becomes an empty object, and a parse failure
     * gives an empty result.
     */
    private static JsonResult toJsObject(JSONObject json) {
        try {
            return new JsonResult(json != null ? json.toString() : "{}");
        } catch (Exception e) {
            return new JsonResult();
        }
    }

    /**
     * Carries the check's arguments onto the executor thread.
     */
    private static final class UpdateCheckTask implements Runnable {
        private final OtaBundleManager manager;
        private final boolean force;
        private final PluginCall call;

        private UpdateCheckTask(OtaBundleManager manager, boolean force, PluginCall call) {
            this.manager = manager;
            this.force = force;
            this.call = call;
        }

        @Override
        public void run() {
            runUpdateCheck(manager, force, call);
        }
    }

    // Delayed instance posts the actual reload onto the WebView after a short pause.
    private static final class ReloadRunnable implements Runnable {
        private final OtaUpdatePlugin plugin;
        private final boolean delayed;

        private ReloadRunnable(OtaUpdatePlugin plugin, boolean delayed) {
            this.plugin = plugin;
            this.delayed = delayed;
        }

        @Override
        public void run() {
            // The instance posted from applyUpdate on the UI thread has delayed true and posts a
            // second instance 250 ms later; that one performs the reload, checking bridge and
            // WebView again.
            if (delayed) scheduleWebViewReload(plugin);
            else reloadWebView(plugin);
        }
    }
}
