/* Platform stand-in: a view's service that holds its plugins, fires events on them and finds a plugin by class name. */
package kd.bos.form.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugIns() {
        return Collections.unmodifiableList(plugins);
    }

    public void fireRegisterListener(EventObject e) {
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
    }

    /** The plugin of the view whose class has the given name, or null. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }
}
