// Stand-in for the platform's extension points: no extension is installed here, so an extension point hands
// out the project's default implementation.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        proxy.plugins.add(defaultPlugin);
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
