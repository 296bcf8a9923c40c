/*
 * Platform stand-in: calls the extension plugins registered for an extension point. No extension
 * is registered with the stand-in, so callers get their default behaviour (an empty result list).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>();
    }

    /** Calls each registered extension; returns their results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T plugin : plugins) {
            out.add(call.apply(plugin));
        }
        return out;
    }
}
