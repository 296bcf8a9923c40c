/*
 * Base for push-down conversion plugins. It gives subclasses a test for whether one target bill
 * combines rows from several source bills.
 */
package kd.fi.er.formplugin.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * 合并下推转换插件基类
 */
public abstract class AbstractMergePushDownPlugin extends AbstractConvertPlugIn {

    /**
     * 是否合并下推：目标单的源单行来自不止一张源单
     *
     * @param srcRows   目标单对应的源单行
     * @param srcfldPro 源单字段
     */
    protected boolean isMergePush(List<DynamicObject> srcRows, Map<String, DynamicProperty> srcfldPro) {
        DynamicProperty idProp = srcfldPro.get("id");
        // The source id of each row is compared. For example, ids 5, 5, 7 give two distinct
        // values, so the result is true.
        return srcRows.stream().map(idProp::getValue).distinct().count() > 1;
    }
}
