/*
 * Wraps one detail row and derives the key under which rows that share a standard are grouped.
 */
package kd.fi.er.opplugin.amount.trip.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 明细行的标准维度：费用项目、出差地区、标准币别。维度相同的明细共用一个标准，汇总校验时合计。
 */
public class DimensionMonster {

    private final DynamicObject detailEntry;

    public DimensionMonster(DynamicObject detailEntry) {
        this.detailEntry = detailEntry;
    }

    /** 维度键："费用项目_出差地区_标准币别"（没有的维度为 null） */
    public String getKey() {
        // Rows get equal keys only when all three pks match. For example, item 501 with currency 1
        // and no area gives "501_null_1".
        return ErCommonUtils.getPk(detailEntry.get("expenseitem")) + "_" + ErCommonUtils.getPk(detailEntry.get("triparea")) + "_"
            + ErCommonUtils.getPk(detailEntry.get("stdentrycurrency"));
    }
}
