package unnamed;

import com.dorlafen.simplelocal.OtaUpdatePlugin;

/** The plugin that OtaBundleManager sends its progress events to. */
public final class PluginRef {
    public final OtaUpdatePlugin plugin;

    public PluginRef(OtaUpdatePlugin plugin) {
        this.plugin = plugin;
    }
}
