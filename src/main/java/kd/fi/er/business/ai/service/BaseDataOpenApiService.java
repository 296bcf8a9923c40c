/*
 * Answers which records an open bill's field may take, and only the expense item field is
 * supported. The expense items usable for the bill's cost department are read in number order. The
 * current user's earlier bills of the same entity are then counted per expense item. Items are
 * split into a used group ordered by that count and the rest, and each group is turned into
 * id/name DTOs under its own key.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 基础资料开放接口：单据上某个基础资料字段可选的资料
 */
public class BaseDataOpenApiService {

    /**
     * The expense items ("expenseitem") the bill may use: those usable for its cost department.
     * "frequentlyUsed" holds the ones the current user put on earlier bills of this type, most used
     * first; "available" holds the others, by number.
     */
    public Map<String, Object> queryBaseData(String fieldKey, IFormView view) {
        // Any other field key fails with IllegalArgumentException before any query runs.
        if (!"expenseitem".equals(fieldKey)) {
            throw new IllegalArgumentException("base data not offered: " + fieldKey);
        }
        IDataModel model = view.getModel();
        // The cost department on the open bill decides which expense items count as usable.
        QFilter usable = ExpenseItemServiceHelper.getExpenseItemFilter(ErCommonUtils.getPk(model.getValue("costdept")));
        List<DynamicObject> items = QueryServiceHelper.query("er_expenseitemedit", "id,name,number", new QFilter[]{usable}, "number");

        // Counts one hit per expense entry row on the user's bills, so an item on two rows of one
        // bill counts twice; rows whose item reads as 0 are dropped.
        Map<Long, Long> useCounts = QueryServiceHelper.query(view.getEntityId(), "expenseentryentity.expenseitem as item",
                new QFilter[]{new QFilter("applier", "=", RequestContext.get().getCurrUserId())}).stream()
                .map(row -> row.getLong("item")).filter(id -> id != 0L)
                .collect(Collectors.groupingBy(id -> id, LinkedHashMap::new, Collectors.counting()));

        // Sorted by count, highest first; the stream sort is stable, so equal counts keep number
        // order, e.g. counts A=3, B=5, C=3 give B, A, C.
        List<DynamicObject> used = items.stream().filter(item -> useCounts.containsKey(item.getLong("id")))
                .sorted((a, b) -> Long.compare(useCounts.get(b.getLong("id")), useCounts.get(a.getLong("id"))))
                .collect(Collectors.toList());
        // Items the user never used keep the number order of the query.
        List<DynamicObject> others = items.stream().filter(item -> !useCounts.containsKey(item.getLong("id"))).collect(Collectors.toList());

        Map<String, Object> result = new HashMap<>(2);
        result.put("frequentlyUsed", toDTOs(used));
        result.put("available", toDTOs(others));
        return result;
    }

    /**
     * Ids are turned into their decimal text, because the DTO carries the id as a string.
     */
    private static List<BaseDataDTO> toDTOs(List<DynamicObject> items) {
        List<BaseDataDTO> dtos = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            dtos.add(new BaseDataDTO(String.valueOf(item.getLong("id")), item.getString("name")));
        }
        return dtos;
    }
}
