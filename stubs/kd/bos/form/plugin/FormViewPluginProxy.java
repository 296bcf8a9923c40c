/* Platform stand-in: a view's service that holds its plugins and fires events on them. */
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
}
