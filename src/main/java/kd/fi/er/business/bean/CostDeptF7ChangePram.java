/*
 * Immutable bundle of everything needed to find the cost company after a cost department changes.
 * It carries the new department, the cost company already on the bill or row, the bill's company,
 * and whether higher levels may be searched.
 */
package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用承担部门变更时取费用承担公司的参数
 */
public class CostDeptF7ChangePram {

    /** Whether the accounting org may be searched above the department. */
    private final Boolean searchParents;
    /**
     * The newly chosen department; ICostOrgService passes either the header department or a trip
     * row's department here.
     */
    private final DynamicObject costDept;
    /**
     * The cost company currently on the bill or row, which the lookup may keep.
     */
    private final DynamicObject costCompany;
    private final DynamicObject company;

    public CostDeptF7ChangePram(Boolean searchParents, DynamicObject costDept, DynamicObject costCompany, DynamicObject company) {
        this.searchParents = searchParents;
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
    }

    public Boolean getSearchParents() {
        return searchParents;
    }

    public DynamicObject getCostDept() {
        return costDept;
    }

    public DynamicObject getCostCompany() {
        return costCompany;
    }

    public DynamicObject getCompany() {
        return company;
    }
}
