// Stands in for the ERP platform's extension-point proxy: the default implementation, then each
// plug-in registered for the extension point, in order.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final T defaultImpl;
    private final Class<T> type;
    private final String name;

    private PluginProxy(T defaultImpl, Class<T> type, String name) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.name = name;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> c, String name) {
        return new PluginProxy<>(defaultImpl, c, name);
    }

    /** Stand-in only: adds a plug-in to an extension point. */
    public static void register(String extPointName, Object plugin) {
        PLUGINS.computeIfAbsent(extPointName, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** Stand-in only: drops every registered plug-in. */
    public static void clear() {
        PLUGINS.clear();
    }

    public <R> List<R> callReplace(Function<T, R> f) {
        List<R> results = new ArrayList<>();
        if (defaultImpl != null) {
            results.add(f.apply(defaultImpl));
        }
        List<Object> plugins = PLUGINS.get(name);
        if (plugins != null) {
            for (Object plugin : plugins) {
                results.add(f.apply(type.cast(plugin)));
            }
        }
        return results;
    }
}
