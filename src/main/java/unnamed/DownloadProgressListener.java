/*
 * Turns downloaded byte counts into a "downloading" progress event on the manager, mapped onto 10
 * to 85 percent.
 */
package unnamed;

/** Reports a bundle download as "downloading" progress, between the 10 % before it and the 86 % of verifying. */
public final class DownloadProgressListener {
    private final OtaBundleManager manager;
    private final long expectedBytes;
    private final String version;

    public DownloadProgressListener(OtaBundleManager manager, long expectedBytes, String version) {
        this.manager = manager;
        this.expectedBytes = expectedBytes;
        this.version = version;
    }

    public void onProgress(long downloaded, long total) {
        // Falls back to expectedBytes when no total is known, and with neither the percent stays
        // at 10. Example: 3 of 4 MB gives 10 + 75*3/4 = 66. downloaded is capped at size, so the
        // percent never passes 85.
        long size = total > 0L ? total : expectedBytes;
        int percent = size > 0L ? 10 + (int) (75L * Math.min(downloaded, size) / size) : 10;
        manager.emitProgress("downloading", percent, downloaded, size, version,
            "Downloading Simple Local v" + version + "...", false, false);
    }
}
