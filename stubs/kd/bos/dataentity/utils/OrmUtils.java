/* Platform stand-in: ORM utilities; clone gives a deep copy of a data entity (entries and sub-entries copied, base data shared). */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrmUtils {
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return Store.copy((DynamicObject) dataEntity);
    }
}
