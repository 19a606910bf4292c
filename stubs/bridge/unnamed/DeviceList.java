package unnamed;

import org.json.JSONArray;

/** Stand-in (stubs/) for the bridge host: a JSON array handed back to the page. */
public class DeviceList extends JSONArray {
}
