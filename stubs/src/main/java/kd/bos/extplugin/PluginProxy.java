// Stand-in of the host platform (not the platform): calls an extension point; an extension registered for it (the
// class named by the system property of the point's name) replaces the default plug-in.
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {

    private final T plugin;

    private PluginProxy(T plugin) {
        this.plugin = plugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object context) {
        String extension = System.getProperty(extPointName);
        try {
            return new PluginProxy<>(extension == null ? defaultPlugin : type.cast(Class.forName(extension).getDeclaredConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension " + extension, e);
        }
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        return call.apply(plugin);
    }
}
