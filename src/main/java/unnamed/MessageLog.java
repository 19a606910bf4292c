package unnamed;

/** Ends the calling method with a failure carrying the given message. */
public final class MessageLog {
    private MessageLog() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
