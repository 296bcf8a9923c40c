/*
 * Platform stand-in: base-data org control. A record is usable in an org when its "useorg" is that
 * org or is empty (shared with every org).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId).or("useorg", "is null", null);
    }
}
