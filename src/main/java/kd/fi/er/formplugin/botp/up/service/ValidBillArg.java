/*
 * Holds one query's entity, select fields and filters, which getValidBills reads when it lists
 * candidate rows.
 */
package kd.fi.er.formplugin.botp.up.service;

import kd.bos.orm.query.QFilter;

/**
 * 可引入单据的查询参数：单据类型、查询字段（须含 billid、entryid 别名）、过滤条件
 */
public class ValidBillArg {

    private final String entityName;
    private final String selectFields;
    /**
     * The array is stored as given, not copied.
     */
    private final QFilter[] filters;

    public ValidBillArg(String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
