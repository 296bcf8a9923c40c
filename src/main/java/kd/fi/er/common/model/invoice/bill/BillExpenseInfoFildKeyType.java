/*
 * Names, for each reimbursement bill kind, the keys of its expense detail entry, of the expense
 * item field on that entry, and of the deductible flag on the expense item. The two constants
 * differ only in the entry key.
 */
package kd.fi.er.common.model.invoice.bill;

/**
 * 单据类型的费用明细字段：明细分录、费用项目及费用项目上的可抵扣标识
 */
public enum BillExpenseInfoFildKeyType {
    /**
     * Daily reimbursement keeps expense rows in expenseentryentity.
     */
    DAILY_REIMBURSE("expenseentryentity", "expenseitem", "isoffset"),
    /**
     * Travel reimbursement keeps them in entryentity, with the same item and offset keys as daily.
     */
    TRIP_REIMBURSE("entryentity", "expenseitem", "isoffset");

    /**
     * All three keys are final and fixed per constant.
     */
    private final String entryKey;
    private final String itemKey;
    private final String itemOffsetKey;

    BillExpenseInfoFildKeyType(String entryKey, String itemKey, String itemOffsetKey) {
        this.entryKey = entryKey;
        this.itemKey = itemKey;
        this.itemOffsetKey = itemOffsetKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getItemOffsetKey() {
        return itemOffsetKey;
    }
}
