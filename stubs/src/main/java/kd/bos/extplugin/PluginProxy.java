// Stand-in for the platform's extension points: no extension is installed here, so an extension point hands
// out the project's default implementation.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        proxy.plugins.add(defaultPlugin);
        return proxy;
    }

    /** Calls the extension that replaces the default: here the default itself. */
    public <R> R callReplace(Function<T, R> call) {
        return call.apply(plugins.get(plugins.size() - 1));
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
