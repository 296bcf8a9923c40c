package kd.fi.er.business.ext.helper;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;

/**
 * 调用费用扩展点上注册的扩展插件
 */
public class ErExtHelper {

    /** An extension plugin of an extension point; it acts on the view. */
    public interface ErExpandPlugin {
        void expand(IFormView view);
    }

    /** Runs the extension plugins registered under the case's name; none registered, nothing runs. */
    public static void invokeExpandPlugin(IFormView view, ErExtcaseEnum extcase) {
        PluginProxy.create(null, ErExpandPlugin.class, extcase.name(), null).callReplace(plugin -> {
            plugin.expand(view);
            return null;
        });
    }

    /** An extension plugin that takes the caller's parameters and returns a result. */
    public interface ErMutiParamsExpandPlugin {
        Object expand(Object[] params);
    }

    /**
     * Runs the extension plugins registered under the case's name with the parameters (for example
     * {caller class, action id, default, {view, return data}}); their results in order, empty when
     * none is registered.
     */
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] params) {
        return PluginProxy.create(null, ErMutiParamsExpandPlugin.class, extcase.name(), null).callReplace(plugin -> plugin.expand(params));
    }
}
