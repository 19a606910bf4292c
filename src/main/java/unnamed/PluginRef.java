package unnamed;

/** The plugin that OtaBundleManager sends its progress events to. */
public final class PluginRef {
    public final PluginBase plugin;

    public PluginRef(PluginBase plugin) {
        this.plugin = plugin;
    }
}
