/*
 * Downloads, checks and installs signed zip bundles of web content, and keeps the trust state that
 * decides which bundles may load. A bundle passes through validateMeta, verifySignature and
 * extractBundle inside loadVerifiedBundle, which also rejects builds below the high-water mark,
 * blacklisted builds and bundles that need a newer wrapper. Bundles move between staged, active
 * and previous files on disk: promoteStagedBundle copies active to previous and staged to active,
 * and rollback restores previous and blacklists the pending build. Trust fields are loaded lazily
 * by ensureTrustLoaded and persisted by saveTrustState as Keystore-encrypted JSON, plus a smaller
 * sealed anchor in the no-backup directory that can only raise floors. Progress events go to the
 * plugin reference when one is set.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dorlafen.simplelocal.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OtaBundleManager {
    /**
     * Must equal the meta "channel" field, and it is also the second field of the signed string in
     * verifySignature.
     */
    private static final String CHANNEL = "simple-local";
    /**
     * fetchBundle compares the parsed URL host to this with exact string equality before opening
     * any connection.
     */
    private static final String HOST = "updates.example";
    /**
     * validateMeta requires the meta "url" to start with this prefix and end with ".vpbundle".
     */
    private static final String URL_PREFIX = "https://updates.example/bundles/simple-local/production/";
    /**
     * 12 MiB, or 12,582,912 bytes, the upper bound verifySignature enforces on the raw bundle; it
     * is public so callers can pass it as fetchBundle's max.
     */
    public static final int MAX_BUNDLE_BYTES = 12 * 1024 * 1024;
    /**
     * 24 MiB, or 25,165,824 bytes, summed over the decompressed bytes of all entries in
     * extractBundle, which caps how far a small archive can expand.
     */
    private static final long MAX_UNCOMPRESSED_BYTES = 24 * 1024 * 1024;
    /**
     * Counts only non-directory entries, since extractBundle skips directories before counting.
     */
    private static final int MAX_ENTRIES = 120;
    /**
     * trimRevokedFloors removes entries above this count after each merge.
     */
    private static final int MAX_REVOKED_FLOORS = 16;
    /**
     * Base64 of an X.509-encoded EC public key; verifySignature decodes it on each call and
     * accepts only signatures made with its private key.
     */
    private static final String OTA_TRUST_PUBLIC_KEY_DER =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0EAk6D64ZHHkMSk28EtbEB5+6Eju42hAte7usL9Bohh9WeUZiyTX4FbjLpGvFhpipTlWJX4GGNCAZOxeWVD0ZQ==";
    /**
     * Matched as prefixes against the lowercased normalized path, so "Admin/x.js" is blocked as
     * well as "admin/x.js".
     */
    public static final String[] BLOCKED_PREFIXES = {
        "admin/",
        ".git/",
        "server/",
        "api/",
        "desktop/",
        "android/",
        "release/"
    };
    /**
     * Compared against the whole lowercased normalized entry path, so only these exact paths
     * match, not file names at other depths.
     */
    public static final Set<String> BLOCKED_FILES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "license-config.js",
        "release-config.js",
        "supabase-config.js",
        "app/tools/license-config.js",
        "app/tools/release-config.js",
        "app/tools/supabase-config.js",
        "security/release-config.js"
    )));

    /**
     * Set at the start of loadTrustState, so a failed read is not retried on every later call.
     */
    public boolean trustLoaded = false;
    /**
     * loadVerifiedBundle rejects any build strictly below this value.
     */
    public long highWaterBundleBuild = 0L;
    public long lastTrustedTimeMs = 0L;
    /**
     * Build promoted by promoteStagedBundle and not yet confirmed; rollback adds it to
     * blacklistedBuilds and resets it to 0.
     */
    public long pendingBuild = 0L;
    public int pendingBootCount = 0;
    public long lastCheckedAt = 0L;
    /**
     * Builds rolled back before; loadVerifiedBundle rejects them. They are kept only in the
     * primary trust file, not in the shadow anchor.
     */
    public final ArrayList<Long> blacklistedBuilds = new ArrayList<>();
    /**
     * Keys are trimmed and 1 to 128 characters long; values are positive and, per key, only ever
     * raised by mergeRevokedFloors.
     */
    public final HashMap<String, Long> revokedFloors = new HashMap<>();
    public final String wrapperVersion;
    public final File otaDir;
    public final File activeBundleFile;
    public final File activeMetaFile;
    public final File previousBundleFile;
    public final File previousMetaFile;
    public final File stagedBundleFile;
    public final File stagedMetaFile;
    public final File trustStateFile;
    public final File anchorFile;
    public volatile Map<String, byte[]> bundleCache = null;
    /**
     * When null, getStatus reports the wrapper version, build 0 and source "native-apk".
     */
    public volatile JSONObject activeMeta = null;
    public volatile JSONObject stagedMeta = null;
    public volatile boolean nativeUpdateRequired = false;
    public volatile String minNativeVersion = "";
    public volatile String lastError = "";
    public long lastSyncMs = 0;
    /**
     * Read once into a local by emitProgress, so a concurrent reset to null cannot cause a null
     * dereference mid-call.
     */
    public volatile PluginRef plugin = null;

    /**
     * Only builds paths; nothing is created on disk here, and otaDir is made lazily by
     * saveTrustState.
     */
    public OtaBundleManager(MainActivity activity, String wrapperVersion) {
        Context context = activity.getApplicationContext();
        // A null version becomes "0.0.0", so compareVersions still sees three numeric parts
        // instead of always returning -1.
        this.wrapperVersion = wrapperVersion == null ? "0.0.0" : wrapperVersion;
        this.otaDir = new File(context.getFilesDir(), "ota");
        this.trustStateFile = new File(otaDir, "ota-trust-state.json");
        File noBackup = context.getNoBackupFilesDir();
        // The anchor lives in the no-backup directory, apart from otaDir, so losing or replacing
        // the primary file does not remove it.
        this.anchorFile = new File(noBackup, ".vp-ota-anchor.dat");
        this.activeBundleFile = new File(otaDir, "active.vpbundle");
        this.activeMetaFile = new File(otaDir, "active.meta.json");
        this.previousBundleFile = new File(otaDir, "previous.vpbundle");
        this.previousMetaFile = new File(otaDir, "previous.meta.json");
        this.stagedBundleFile = new File(otaDir, "staged.vpbundle");
        this.stagedMetaFile = new File(otaDir, "staged.meta.json");
    }

    /**
     * Builds one JSON event and hands it to the plugin; any exception is swallowed so progress
     * reporting never interrupts a download or install.
     */
    public final void emitProgress(String phase, int percent, long downloadedBytes, long totalBytes, String version, String message, boolean stagedReady, boolean nativeUpdateRequired) {
        PluginRef ref = plugin;
        if (ref == null) return;
        try {
            JSONObject event = new JSONObject();
            event.put("channel", CHANNEL);
            event.put("phase", phase);
            // Clamped to 0..100, so 140 is sent as 100 and -5 as 0; byte counts are clamped below
            // at 0.
            event.put("percent", Math.max(0, Math.min(100, percent)));
            event.put("downloadedBytes", Math.max(0L, downloadedBytes));
            event.put("totalBytes", Math.max(0L, totalBytes));
            event.put("version", version == null ? "" : version);
            event.put("message", message == null ? "" : message);
            event.put("stagedReady", stagedReady);
            event.put("nativeUpdateRequired", nativeUpdateRequired);
            ref.plugin.emitOtaProgress(event);
        } catch (Exception ignored) {
        }
    }

    public static byte[] fetchBundle(String bundleUrl, int max, DownloadProgressListener listener, long totalHint) throws Exception {
        URL parsed = new URL(bundleUrl);
        // Both scheme and host are checked before the connection opens, so a URL such as http to
        // the same host is refused without any traffic.
        if (!"https".equals(parsed.getProtocol()) || !HOST.equals(parsed.getHost())) {
            throw new SecurityException("Disallowed OTA host.");
        }
        HttpURLConnection conn = (HttpURLConnection) parsed.openConnection();
        // Redirects are off, so a 3xx response fails the 200 check below instead of moving the
        // request to a host the check never saw.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code + " fetching OTA resource.");
            }
            // getContentLengthLong gives -1 when the length is unknown; only a positive server
            // value replaces the caller's hint.
            long declaredLength = conn.getContentLengthLong();
            if (declaredLength > 0) {
                totalHint = declaredLength;
            }
            InputStream in = conn.getInputStream();
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] data = new byte[8192];
                int total = 0;
                int read;
                int sinceLastEmit = 0;
                while ((read = in.read(data)) > 0) {
                    total += read;
                    // Checked before writing, so the buffer never holds more than max bytes; a
                    // read that crosses the limit throws at once.
                    if (total > max) {
                        throw new SecurityException("OTA response exceeds size limit.");
                    }
                    out.write(data, 0, read);
                    sinceLastEmit += read;
                    if (listener != null) {
                        // Emits after each 16 KiB since the last event, and on every read once the
                        // total reaches a known hint.
                        boolean emitNow = sinceLastEmit >= 16 * 1024 || (totalHint > 0 && total >= totalHint);
                        if (emitNow) {
                            listener.onProgress(total, totalHint);
                            sinceLastEmit = 0;
                        }
                    }
                }
                if (listener != null) {
                    // A final event is always sent; without a hint the total is used for both
                    // values so the listener sees completion.
                    listener.onProgress(total, totalHint > 0 ? totalHint : total);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns 1, 0 or -1 for strict three-part numeric versions; "1.10.0" against "1.9.3" gives 1
     * at the second part. Any malformed side (null, "1.2", "1.x.0", a negative part) gives -1,
     * which loadVerifiedBundle treats as "wrapper too old".
     */
    public static int compareVersions(String left, String right) {
        String[] a = (left == null ? "" : left).split("\\.");
        String[] b = (right == null ? "" : right).split("\\.");
        if (a.length != 3 || b.length != 3) return -1;
        for (int index = 0; index < 3; index++) {
            try {
                int av = Integer.parseInt(a[index]);
                int bv = Integer.parseInt(b[index]);
                if (av < 0 || bv < 0) return -1;
                if (av != bv) return av > bv ? 1 : -1;
            } catch (NumberFormatException error) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Only checks BLOCKED_PREFIXES; a path that normalizePath rejects counts as blocked.
     * BLOCKED_FILES is checked separately by extractBundle.
     */
    public static boolean isBlockedPath(String path) {
        String normalized = normalizePath(path);
        if (normalized == null) return true;
        String lower = normalized.toLowerCase(Locale.US);
        for (String prefix : BLOCKED_PREFIXES) {
            if (lower.startsWith(prefix)) return true;
        }
        return false;
    }

    public static String normalizePath(String value) {
        if (value == null) return null;
        // Leading slashes are stripped, so "/assets/a.js" becomes "assets/a.js".
        String trimmed = value.replaceFirst("^/+", "");
        // Rejects backslashes, NUL characters and any "..", even inside a name such as "a..b.js".
        if (trimmed.isEmpty() || trimmed.contains("\\") || trimmed.contains("..") || trimmed.indexOf(0) >= 0) {
            return null;
        }
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" both yield an empty
        // segment and are rejected.
        for (String segment : trimmed.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) return null;
        }
        return trimmed;
    }

    /**
     * Reads the zip in memory and returns path-to-bytes for every file, failing the whole bundle
     * on the first disallowed, duplicate or oversized entry.
     */
    public static Map<String, byte[]> extractBundle(byte[] bytes) throws IOException {
        HashMap<String, byte[]> entries = new HashMap<>();
        long totalBytes = 0L;
        int entryCount = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                entryCount++;
                if (entryCount > MAX_ENTRIES) throw new SecurityException("Too many entries in .vpbundle.");
                String raw = entry.getName();
                String safe = normalizePath(raw);
                // normalizePath on an already normalized path returns it unchanged, so the file
                // check compares the same path lowercased.
                if (safe == null || isBlockedPath(safe) || BLOCKED_FILES.contains(normalizePath(safe).toLowerCase(Locale.US))) {
                    throw new SecurityException("Disallowed entry in .vpbundle: " + raw);
                }
                // Duplicates are rejected rather than overwritten, so a second entry with the same
                // path cannot replace the first.
                if (entries.containsKey(safe)) throw new SecurityException("Duplicate entry in .vpbundle: " + safe);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Counts bytes actually decompressed rather than the size declared in the entry
                // header, across all entries together.
                while ((read = zip.read(buffer)) > 0) {
                    totalBytes += read;
                    if (totalBytes > MAX_UNCOMPRESSED_BYTES) {
                        throw new SecurityException("Uncompressed .vpbundle exceeds limit.");
                    }
                    out.write(buffer, 0, read);
                }
                entries.put(safe, out.toByteArray());
                zip.closeEntry();
            }
        }
        // A bundle without both root entries is refused even when every entry passed.
        if (!entries.containsKey("index.html") || !entries.containsKey("app-bundle.js")) {
            throw new SecurityException(".vpbundle missing index.html or app-bundle.js.");
        }
        // Unmodifiable, so callers sharing the map cannot change it.
        return Collections.unmodifiableMap(entries);
    }

    /**
     * Reads the whole file into memory with no size limit.
     */
    public static byte[] readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * Checks only the shape of the meta; missing fields default to empty or 0 and then fail. It
     * does not check the bundle or the signature.
     */
    public static void validateMeta(JSONObject meta) {
        if (!CHANNEL.equals(meta.optString("channel", ""))) {
            throw new SecurityException("OTA channel mismatch: expected simple-local.");
        }
        String bundleVersion = meta.optString("bundleVersion", "");
        String minNativeVersion = meta.optString("minNativeVersion", "");
        long bundleBuild = meta.optLong("bundleBuild", 0L);
        String sha256 = meta.optString("sha256", "");
        String signature = meta.optString("signature", "");
        String bundleUrl = meta.optString("url", "");
        // Digits-only three-part versions, so "1.2.3" passes while "v1.2.3" or "1.2" fail.
        if (!bundleVersion.matches("^\\d+\\.\\d+\\.\\d+$")
            || !minNativeVersion.matches("^\\d+\\.\\d+\\.\\d+$")) {
            throw new SecurityException("Invalid OTA version string.");
        }
        if (bundleBuild < 1) throw new SecurityException("Invalid OTA bundleBuild.");
        // Only lowercase hex passes, matching the lowercase digest string verifySignature builds.
        if (!sha256.matches("^[a-f0-9]{64}$")) throw new SecurityException("Invalid OTA sha256.");
        if (signature.isEmpty() || signature.length() > 512) {
            throw new SecurityException("Missing OTA signature.");
        }
        if (!bundleUrl.startsWith(URL_PREFIX) || !bundleUrl.endsWith(".vpbundle")) {
            throw new SecurityException("Untrusted OTA bundle URL.");
        }
    }

    public static void verifySignature(byte[] bundle, JSONObject meta)
        throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidKeySpecException, JSONException {
        // Running validateMeta first means the getString and getLong calls below find every field
        // present.
        validateMeta(meta);
        if (bundle == null || bundle.length == 0 || bundle.length > MAX_BUNDLE_BYTES) {
            throw new SecurityException("OTA bundle size out of bounds.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(bundle);
        StringBuilder hex = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits; "& 0xff" turns negative bytes such as -1
        // into 255, giving "ff".
        for (byte hashByte : hashBytes) {
            hex.append(String.format(Locale.US, "%02x", hashByte & 0xff));
        }
        if (!hex.toString().equals(meta.getString("sha256"))) {
            throw new SecurityException("OTA bundle SHA-256 mismatch.");
        }
        // For example "vpbundle-v1|simple-local|1.4.2|37|1.0.0|" followed by the sha256; because
        // the hash is signed, the signature covers the bundle bytes too. The url field is not part
        // of it.
        String signedString = "vpbundle-v1|"
            + meta.getString("channel") + "|"
            + meta.getString("bundleVersion") + "|"
            + meta.getLong("bundleBuild") + "|"
            + meta.getString("minNativeVersion") + "|"
            + meta.getString("sha256");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        byte[] derPublicKey = Base64.decode(OTA_TRUST_PUBLIC_KEY_DER, Base64.DEFAULT);
        verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(derPublicKey)));
        verifier.update(signedString.getBytes(StandardCharsets.UTF_8));
        // The signature is Base64-decoded and checked as the DER-encoded ECDSA value
        // SHA256withECDSA expects.
        if (!verifier.verify(Base64.decode(meta.getString("signature"), Base64.DEFAULT))) {
            throw new SecurityException("OTA bundle ECDSA P-256 signature verification failed.");
        }
    }

    /**
     * Writes to a ".tmp" sibling in the same directory, syncs it, then renames it over the target.
     */
    public static void writeAtomically(File target, byte[] bytes) throws Exception {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            output.write(bytes);
            // Sync forces the bytes to storage before the rename makes them visible under the
            // target name.
            output.getFD().sync();
        }
        if (target.exists()) target.delete();
        if (!tmp.renameTo(target)) throw new Exception("Atomic rename failed for " + target.getName());
    }

    /** Raises the trusted time floor to the given value (never lowers it) and returns the current floor. */
    public final synchronized long advanceTrustedTime(long nowMs) {
        // Loading first keeps a floor saved earlier from being overwritten by the default 0.
        ensureTrustLoaded();
        long current = lastTrustedTimeMs;
        if (nowMs <= 0L) return current;
        long next = Math.max(current, nowMs);
        // Saves only when the floor rises: with floor 1000, input 900 returns 1000 unchanged,
        // while input 1200 saves and returns 1200.
        if (next > lastTrustedTimeMs) {
            lastTrustedTimeMs = next;
            saveTrustState();
        }
        return lastTrustedTimeMs;
    }

    /**
     * advanceTrustedTime and getRevokedFloor call this before reading trust fields.
     */
    public final synchronized void ensureTrustLoaded() {
        if (trustLoaded) return;
        loadTrustState();
    }

    public final synchronized long getRevokedFloor(String key) {
        ensureTrustLoaded();
        // Trimmed like the keys in mergeRevokedFloors, so " abc " finds "abc"; blank, overlong or
        // unknown keys give 0.
        String trimmed = key != null ? key.trim() : "";
        if (!trimmed.isEmpty() && trimmed.length() <= 128) {
            Long floor = revokedFloors.get(trimmed);
            return floor != null ? Math.max(0L, floor.longValue()) : 0L;
        }
        return 0L;
    }

    public final synchronized void loadTrustState() {
        boolean primaryLoaded = true;
        // Marked before reading, so failures leave the current field values and are not retried.
        trustLoaded = true;
        if (trustStateFile.exists()) {
            try {
                JSONObject sealed = new JSONObject(new String(readFile(trustStateFile), StandardCharsets.UTF_8));
                // A plain unsealed file is refused and treated like an unreadable one, so
                // primaryLoaded becomes false.
                if (!sealed.optBoolean("sealed", false)) {
                    throw new SecurityException("Unsealed OTA trust state rejected.");
                }
                // Decrypted through KeystoreCrypto under the same label that saveTrustState uses
                // when encrypting.
                String plain = KeystoreCrypto.decrypt(sealed.getString("iv"), sealed.getString("ciphertext"), "ota-trust-v1");
                JSONObject state = new JSONObject(plain);
                // Negative stored values are clamped to 0.
                highWaterBundleBuild = Math.max(0L, state.optLong("highWaterBundleBuild", 0L));
                lastTrustedTimeMs = Math.max(0L, state.optLong("lastTrustedTimeMs", 0L));
                pendingBuild = Math.max(0L, state.optLong("pendingBuild", 0L));
                pendingBootCount = Math.max(0, state.optInt("pendingBootCount", 0));
                lastCheckedAt = Math.max(0L, state.optLong("lastCheckedAt", 0L));
                // Cleared before refilling, so reloading does not duplicate entries; non-positive
                // builds are dropped.
                blacklistedBuilds.clear();
                JSONArray blacklist = state.optJSONArray("blacklistedBuilds");
                if (blacklist != null) {
                    for (int index = 0; index < blacklist.length(); index++) {
                        long build = blacklist.optLong(index, 0L);
                        if (build > 0L) blacklistedBuilds.add(Long.valueOf(build));
                    }
                }
                mergeRevokedFloors(state.optJSONObject("revokedFloors"));
            } catch (Exception error) {
                lastError = "Trust state read failed: " + error.getMessage();
                Log.w("SimpleOta", lastError);
                primaryLoaded = false;
            }
        } else {
            primaryLoaded = false;
        }
        // The shadow anchor only ever raises the floors, so deleting the primary state cannot allow a downgrade.
        if (anchorFile.exists()) {
            try {
                JSONObject sealed = new JSONObject(new String(readFile(anchorFile), StandardCharsets.UTF_8));
                // An anchor without the sealed flag is ignored without logging.
                if (sealed.optBoolean("sealed", false)) {
                    String plain = KeystoreCrypto.decrypt(sealed.getString("iv"), sealed.getString("ciphertext"), "ota-trust-v1");
                    JSONObject anchor = new JSONObject(plain);
                    highWaterBundleBuild = Math.max(highWaterBundleBuild, Math.max(0L, anchor.optLong("highWaterBundleBuild", 0L)));
                    lastTrustedTimeMs = Math.max(lastTrustedTimeMs, Math.max(0L, anchor.optLong("lastTrustedTimeMs", 0L)));
                    mergeRevokedFloors(anchor.optJSONObject("revokedFloors"));
                    // Shown only when the primary was missing or failed and the anchor supplied a
                    // nonzero value; it replaces the read-failure message set above.
                    if (!primaryLoaded && (highWaterBundleBuild > 0L || lastTrustedTimeMs > 0L || !revokedFloors.isEmpty())) {
                        lastError = "Primary OTA trust state missing or unreadable; restored floor from sealed shadow anchor.";
                    }
                }
            } catch (Exception error) {
                Log.w("SimpleOta", "Shadow OTA anchor read failed: " + error.getMessage());
            }
        }
    }

    /**
     * Keeps the larger floor per trimmed key: with {"k":5} held, input {"k":3," k2 ":7} leaves k
     * at 5 and adds k2 at 7. Blank or overlong keys and non-positive values are skipped.
     */
    public final void mergeRevokedFloors(JSONObject floors) {
        if (floors == null) return;
        Iterator<String> keys = floors.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String trimmed = key != null ? key.trim() : "";
            if (trimmed.isEmpty() || trimmed.length() > 128) continue;
            // The untrimmed key is used for lookup, since that is how the JSON object stores it.
            long floor = floors.optLong(key, 0L);
            if (floor <= 0L) continue;
            Long existing = revokedFloors.get(trimmed);
            if (existing != null && floor <= existing) continue;
            revokedFloors.put(trimmed, floor);
        }
        trimRevokedFloors();
    }

    /**
     * Runs the full loadVerifiedBundle check on the staged pair before any file moves, and only
     * then shifts active to previous and staged to active.
     */
    public final void promoteStagedBundle() {
        if (stagedBundleFile.exists() && stagedMetaFile.exists()) {
            try {
                JSONObject[] metaOut = new JSONObject[1];
                loadVerifiedBundle(stagedBundleFile, stagedMetaFile, metaOut);
                // Active is copied to previous first, so rollback has a pair to restore; with no
                // complete active pair, previous is left as it was.
                if (activeBundleFile.exists() && activeMetaFile.exists()) {
                    writeAtomically(previousBundleFile, readFile(activeBundleFile));
                    writeAtomically(previousMetaFile, readFile(activeMetaFile));
                }
                writeAtomically(activeBundleFile, readFile(stagedBundleFile));
                writeAtomically(activeMetaFile, readFile(stagedMetaFile));
                stagedBundleFile.delete();
                stagedMetaFile.delete();
                // metaOut[0] is set by loadVerifiedBundle only after every check passed.
                pendingBuild = metaOut[0].getLong("bundleBuild");
                pendingBootCount = 0;
                // Persists the new pending build with a boot count of 0.
                saveTrustState();
            } catch (Exception error) {
                lastError = error.getMessage();
                // A staged pair that fails is deleted, so it is not tried again on the next call.
                stagedBundleFile.delete();
                stagedMetaFile.delete();
            }
        }
    }

    /**
     * Builds the JSON form shared by the primary state and the anchor, skipping null or
     * non-positive values.
     */
    public final JSONObject revokedFloorsToJson() {
        JSONObject floors = new JSONObject();
        for (Map.Entry<String, Long> entry : revokedFloors.entrySet()) {
            try {
                if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0L) {
                    floors.put(entry.getKey(), entry.getValue().longValue());
                }
            } catch (Exception ignored) {
            }
        }
        return floors;
    }

    public final void rollback(String reason) {
        lastError = reason == null ? "Rolled back unconfirmed OTA bundle." : reason;
        long build = pendingBuild;
        // The contains check keeps the blacklist free of duplicates when the same build is rolled
        // back twice.
        if (build > 0L && !blacklistedBuilds.contains(build)) {
            blacklistedBuilds.add(Long.valueOf(pendingBuild));
        }
        pendingBuild = 0L;
        pendingBootCount = 0;
        // Active is deleted even if no previous pair exists; in that case no active bundle is left
        // on disk.
        activeBundleFile.delete();
        activeMetaFile.delete();
        if (previousBundleFile.exists() && previousMetaFile.exists()) {
            // Moved rather than copied, so the previous files no longer exist afterwards.
            previousBundleFile.renameTo(activeBundleFile);
            previousMetaFile.renameTo(activeMetaFile);
        }
        // Persists the blacklist and the cleared pending build.
        saveTrustState();
    }

    /**
     * Writes the full state to the primary file, then only the floors (high-water build, trusted
     * time, revoked floors) to the anchor; if the primary write fails, the anchor is not written.
     */
    public final synchronized void saveTrustState() {
        try {
            if (!otaDir.exists()) otaDir.mkdirs();
            // Built once and reused, so both files record the same floors.
            JSONObject floors = revokedFloorsToJson();
            JSONObject state = new JSONObject();
            state.put("highWaterBundleBuild", highWaterBundleBuild);
            state.put("lastTrustedTimeMs", lastTrustedTimeMs);
            state.put("pendingBuild", pendingBuild);
            state.put("pendingBootCount", pendingBootCount);
            state.put("lastCheckedAt", lastCheckedAt);
            JSONArray blacklist = new JSONArray();
            for (int index = 0; index < blacklistedBuilds.size(); index++) {
                blacklist.put(blacklistedBuilds.get(index).longValue());
            }
            state.put("blacklistedBuilds", blacklist);
            state.put("revokedFloors", floors);
            JSONObject sealed = new JSONObject();
            // Element 0 is the IV and element 1 the ciphertext, both stored as strings in the
            // sealed wrapper.
            String[] encrypted = KeystoreCrypto.encrypt(state.toString(), "ota-trust-v1");
            sealed.put("sealed", true);
            sealed.put("provider", "android-keystore");
            sealed.put("iv", encrypted[0]);
            sealed.put("ciphertext", encrypted[1]);
            writeAtomically(trustStateFile, sealed.toString().getBytes(StandardCharsets.UTF_8));
            // The anchor has its own catch, so its failure is only logged and does not count as a
            // primary write failure.
            try {
                File parent = anchorFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                JSONObject anchor = new JSONObject();
                anchor.put("highWaterBundleBuild", highWaterBundleBuild);
                anchor.put("lastTrustedTimeMs", lastTrustedTimeMs);
                anchor.put("revokedFloors", floors);
                String[] anchorEncrypted = KeystoreCrypto.encrypt(anchor.toString(), "ota-trust-v1");
                JSONObject sealedAnchor = new JSONObject();
                sealedAnchor.put("sealed", true);
                sealedAnchor.put("provider", "android-keystore");
                sealedAnchor.put("iv", anchorEncrypted[0]);
                sealedAnchor.put("ciphertext", anchorEncrypted[1]);
                writeAtomically(anchorFile, sealedAnchor.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                Log.w("SimpleOta", "Shadow OTA anchor write failed: " + error.getMessage());
            }
        } catch (Exception error) {
            // Failures are only logged; the in-memory fields keep their values.
            Log.w("SimpleOta", "Trust state write failed: " + error.getMessage());
        }
    }

    /**
     * Returns a snapshot for the caller; any JSON error is ignored and the partially filled object
     * is returned.
     */
    public final JSONObject getStatus() {
        JSONObject status = new JSONObject();
        try {
            String bundleVersion = activeMeta != null ? activeMeta.optString("bundleVersion", wrapperVersion) : wrapperVersion;
            long bundleBuild = activeMeta != null ? activeMeta.optLong("bundleBuild", 0L) : 0L;
            status.put("supported", true);
            status.put("channel", CHANNEL);
            status.put("track", "production");
            status.put("wrapperVersion", wrapperVersion);
            status.put("bundleVersion", bundleVersion);
            status.put("bundleBuild", bundleBuild);
            status.put("dualVersionLabel", "Wrapper " + wrapperVersion + " \u2022 Simple Local " + bundleVersion);
            status.put("activeSource", activeMeta != null ? "ota-memory" : "native-apk");
            status.put("highWaterBundleBuild", highWaterBundleBuild);
            status.put("lastTrustedTimeMs", lastTrustedTimeMs);
            // True if staged meta is in memory or both staged files exist on disk.
            status.put("stagedReady", stagedMeta != null || (stagedBundleFile.exists() && stagedMetaFile.exists()));
            status.put("stagedVersion", stagedMeta != null ? stagedMeta.optString("bundleVersion", "") : "");
            status.put("stagedBuild", stagedMeta != null ? stagedMeta.optLong("bundleBuild", 0L) : 0L);
            status.put("nativeUpdateRequired", nativeUpdateRequired);
            status.put("minNativeVersion", minNativeVersion);
            status.put("lastCheckedAt", lastCheckedAt);
            status.put("lastError", lastError);
        } catch (Exception ignored) {
        }
        return status;
    }

    /**
     * Sorts a copy of the entries with EntryComparator and removes the first (size - 16) keys in
     * that order; 19 entries lose the first 3.
     */
    public final void trimRevokedFloors() {
        if (revokedFloors.size() > MAX_REVOKED_FLOORS) {
            ArrayList<Map.Entry<String, Long>> sorted = new ArrayList<>(revokedFloors.entrySet());
            Collections.sort(sorted, new EntryComparator());
            int excess = sorted.size() - MAX_REVOKED_FLOORS;
            for (int index = 0; index < excess; index++) {
                revokedFloors.remove(sorted.get(index).getKey());
            }
        }
    }

    /** Verifies a bundle/meta pair on disk and returns its extracted entries; the parsed meta goes to metaOut[0]. */
    public final Map<String, byte[]> loadVerifiedBundle(File bundleFile, File metaFile, JSONObject[] metaOut) throws IOException,
        InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // Returns null without touching metaOut when either file is missing.
        if (!bundleFile.exists() || !metaFile.exists()) return null;
        JSONObject meta = new JSONObject(new String(readFile(metaFile), StandardCharsets.UTF_8));
        byte[] bundle = readFile(bundleFile);
        // The signature is checked before the version, high-water and blacklist policy checks.
        verifySignature(bundle, meta);
        String requiredNative = meta.getString("minNativeVersion");
        // Rejects when the wrapper is older, for example "2.1.0" against a required "2.2.0", and
        // also when either version is malformed.
        if (compareVersions(wrapperVersion, requiredNative) < 0) {
            throw new SecurityException("Bundle requires native APK >= " + requiredNative);
        }
        long build = meta.getLong("bundleBuild");
        // Equal builds pass, so the current build can be reloaded: with high-water 40, build 40
        // loads and 39 is rejected.
        if (build < highWaterBundleBuild) {
            throw new SecurityException("Anti-downgrade blocked build " + build + " < " + highWaterBundleBuild);
        }
        if (blacklistedBuilds.contains(build)) {
            throw new SecurityException("Bundle build " + build + " was rolled back previously.");
        }
        // Extraction runs last, so the heavier unzip work happens only for bundles that passed
        // every other check.
        Map<String, byte[]> files = extractBundle(bundle);
        metaOut[0] = meta;
        return files;
    }
}
