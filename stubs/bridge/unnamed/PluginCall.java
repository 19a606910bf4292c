package unnamed;

import org.json.JSONObject;

/** Stand-in (stubs/) for the bridge host: one call from the page, its data, and the way back for its outcome. */
public class PluginCall {
    /** Whoever made the call: it gets the call's outcome, or each event of a listener call. */
    public interface Receiver {
        void resolve(JsonResult data);

        void reject(String message);
    }

    public final String methodName;
    private final JSONObject data;
    private final Receiver receiver;

    public PluginCall(String methodName, JSONObject data, Receiver receiver) {
        this.methodName = methodName;
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void resolve() {
        resolve(new JsonResult());
    }

    public void resolve(JsonResult result) {
        receiver.resolve(result);
    }

    public void reject(String message, String code, Exception exception) {
        receiver.reject(message);
    }
}
