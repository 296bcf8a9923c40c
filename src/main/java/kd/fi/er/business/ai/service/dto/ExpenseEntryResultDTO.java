/*
 * Pairs the expense entries that still need an expense item with the expense items a user may
 * choose from for them.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

/**
 * 需用户选择费用项目的费用明细及可选的费用项目（id、name）
 */
public class ExpenseEntryResultDTO {

    private List<ExpenseEntryExplainModel> expenseEntryExplain;
    /**
     * Each map is one choosable item; the class comment names its keys as id and name, but the map
     * type does not enforce that.
     */
    private List<Map<String, Object>> expenseItem;

    public List<ExpenseEntryExplainModel> getExpenseEntryExplain() {
        return expenseEntryExplain;
    }

    public void setExpenseEntryExplain(List<ExpenseEntryExplainModel> expenseEntryExplain) {
        this.expenseEntryExplain = expenseEntryExplain;
    }

    public List<Map<String, Object>> getExpenseItem() {
        return expenseItem;
    }

    public void setExpenseItem(List<Map<String, Object>> expenseItem) {
        this.expenseItem = expenseItem;
    }
}
