/*
 * Tests OtaBundleManager's static rules directly, without an activity. It covers which zip entries
 * a bundle may hold, the entry-count and size limits, how three-part versions compare, and which
 * hosts fetchBundle refuses. Refusals are compared by exception message, so these tests fix the
 * exact wording.
 */
package com.dorlafen.simplelocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import unnamed.OtaBundleManager;

public class OtaBundleRulesTest {
    /**
     * Returns "accepted", or else the message of whatever extractBundle threw.
     */
    private static String refusal(byte[] bundle) {
        try {
            OtaBundleManager.extractBundle(bundle);
            return "accepted";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String refusal(String... names) throws Exception {
        return refusal(OtaUpdateTest.zip(names));
    }

    @Test
    public void bundleEntries() throws Exception {
        // The leading slash is dropped from "/index.html", and names come back as map keys. The
        // TreeSet fixes their order for the comparison.
        assertEquals(List.of("app-bundle.js", "assets/app.css", "index.html", "other/license-config.js"),
            new ArrayList<>(new java.util.TreeSet<>(OtaBundleManager.extractBundle(
                OtaUpdateTest.zip("/index.html", "app-bundle.js", "assets/app.css", "other/license-config.js")).keySet())));
        // Each name is refused with itself in the message. The list covers reserved folders (admin
        // in either case, .git, server, api, desktop, android, release, security), some
        // config-file names, and paths with empty, backslash, "." or ".." segments.
        for (String blocked : new String[] {"admin/a.js", "Admin/a.js", ".git/config", "server/a", "api/a", "desktop/a", "android/a",
            "release/a", "license-config.js", "App/Tools/Supabase-Config.js", "security/release-config.js", "a//b.js", "a\\b.js",
            "./a.js", "a/../b.js", "a/./b.js"}) {
            assertEquals("Disallowed entry in .vpbundle: " + blocked, refusal("index.html", "app-bundle.js", blocked));
        }
        // "/a.js" and "a.js" count as the same entry once the leading slash is dropped.
        assertEquals("Duplicate entry in .vpbundle: a.js", refusal("index.html", "app-bundle.js", "a.js", "/a.js"));
        // app-bundle.js must sit at the root, and inside a folder it does not count.
        assertEquals(".vpbundle missing index.html or app-bundle.js.", refusal("index.html", "app/app-bundle.js"));
        assertEquals(".vpbundle missing index.html or app-bundle.js.", refusal("app-bundle.js"));
    }

    @Test
    public void bundleSizeLimits() throws Exception {
        // 121 entries, one of them a directory, are accepted, and adding one more is refused.
        List<String> names = new ArrayList<>(List.of("index.html", "app-bundle.js", "dir/"));
        for (int i = 0; names.size() < 121; i++) names.add("f" + i + ".js");
        assertEquals("accepted", refusal(names.toArray(new String[0])));
        names.add("one-too-many.js");
        assertEquals("Too many entries in .vpbundle.", refusal(names.toArray(new String[0])));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            // One all-zero entry of 24 MiB plus one byte is refused on its uncompressed size. That
            // message comes even though app-bundle.js is missing too.
            zip.write(new byte[24 * 1024 * 1024 + 1]);
        }
        assertEquals("Uncompressed .vpbundle exceeds limit.", refusal(out.toByteArray()));
    }

    @Test
    public void versionComparison() {
        // Parts compare as numbers, so 1.10.0 is newer than 1.9.0.
        assertEquals(1, OtaBundleManager.compareVersions("1.10.0", "1.9.0"));
        assertEquals(-1, OtaBundleManager.compareVersions("1.9.9", "2.0.0"));
        assertEquals(0, OtaBundleManager.compareVersions("1.2.3", "1.2.3"));
        // Anything other than three non-negative numeric parts, or null, compares as -1 from
        // either side, even against itself.
        for (String[] bad : new String[][] {{"1.2", "1.2"}, {"1.2.3.4", "1.2.3"}, {"1.2.x", "1.2.0"}, {"1.-2.0", "1.0.0"}, {null, "0.0.0"}}) {
            assertEquals(-1, OtaBundleManager.compareVersions(bad[0], bad[1]));
            if (bad[0] != null) assertEquals(-1, OtaBundleManager.compareVersions(bad[1], bad[0]));
        }
    }

    @Test
    public void fetchOnlyFromTheUpdateHostOverHttps() throws Exception {
        // Plain http, another host, and a host that only begins with the update host's name all
        // throw SecurityException.
        for (String url : new String[] {"http://updates.example/x", "https://example.com/x", "https://updates.example.evil/x"}) {
            try {
                OtaBundleManager.fetchBundle(url, 10, null, 0L);
                fail(url);
            } catch (SecurityException e) {
                assertEquals("Disallowed OTA host.", e.getMessage());
            }
        }
    }
}
