package kd.fi.er.common.invoice.model;

import java.util.Set;

import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

/**
 * One row's relation seen from its view: the kind of relation and the ids of the rows on the
 * other side (the invoices of an expense row, or the expense rows of an invoice).
 */
public class InvoiceRelation {

    private final ItemInvoiceRelationEnum relationEnum;
    private final Set<Long> otherViewIds;

    public InvoiceRelation(ItemInvoiceRelationEnum relationEnum, Set<Long> otherViewIds) {
        this.relationEnum = relationEnum;
        this.otherViewIds = otherViewIds;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }
}
