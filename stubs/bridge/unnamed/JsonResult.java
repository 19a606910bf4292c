/*
 * Each put helper returns the same object for chaining and turns a JSONException into an unchecked
 * IllegalArgumentException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in (stubs/) for the bridge host: a JSON object handed between the page and a plugin. */
public class JsonResult extends JSONObject {
    public JsonResult() {
    }

    public JsonResult(String json) throws JSONException {
        super(json);
    }

    public JsonResult putString(String key, String value) {
        return set(key, value);
    }

    public JsonResult putBoolean(String key, boolean value) {
        return set(key, value);
    }

    public JsonResult putInt(String key, int value) {
        return set(key, value);
    }

    public JsonResult putArray(String key, DeviceList value) {
        return set(key, value);
    }

    @Override
    public JsonResult put(String key, long value) {
        return set(key, value);
    }

    private JsonResult set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
