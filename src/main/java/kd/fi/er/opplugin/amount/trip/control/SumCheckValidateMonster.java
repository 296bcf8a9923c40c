package kd.fi.er.opplugin.amount.trip.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 一个行程的差旅标准汇总校验。明细行按出行人和维度键分组（append），每组合计每人分摊的申请金额
 * （标准币别的申请金额 entryappamountstd ÷ 该行出行人数），与该出行人在这个行程的标准（组内明细的每人标准金额
 * controlamt 的最大值）比较，超出标准的组的明细行记为超标；超标行中有未填超标说明（overdesc）的，该组给出错误提示。
 * 没有标准（标准金额为 0）的组不校验。
 */
public class SumCheckValidateMonster {

    private final DynamicObject tripEntry;
    private final Map<String, Object[]> groups = new LinkedHashMap<>();
    private final List<Integer> overStdIndexs = new ArrayList<>();
    private final List<String> errorMsg = new ArrayList<>();

    public SumCheckValidateMonster(DynamicObject tripEntry) {
        this.tripEntry = tripEntry;
    }

    /** 把明细行加入出行人在该维度的分组 */
    @SuppressWarnings("unchecked")
    public void append(String traveler, String dimensionKey, int detailIndex) {
        Object[] group = groups.computeIfAbsent(traveler + "\u0001" + dimensionKey, k -> new Object[]{traveler, new ArrayList<Integer>()});
        ((List<Integer>) group[1]).add(detailIndex);
    }

    @SuppressWarnings("unchecked")
    public void checkSum() {
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        for (Object[] group : groups.values()) {
            List<Integer> indexs = (List<Integer>) group[1];
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal standard = BigDecimal.ZERO;
            boolean undescribed = false;
            for (int index : indexs) {
                DynamicObject detail = details.get(index);
                int travelers = Math.max(1, detail.getDynamicObjectCollection("trip2travelers").size());
                amount = amount.add(detail.getBigDecimal("entryappamountstd").divide(BigDecimal.valueOf(travelers), 2, RoundingMode.HALF_UP));
                standard = standard.max(detail.getBigDecimal("controlamt"));
                undescribed |= StringUtils.isBlank(detail.getString("overdesc"));
            }
            if (standard.signum() <= 0 || amount.compareTo(standard) <= 0) {
                continue;
            }
            for (int index : indexs) {
                if (!overStdIndexs.contains(index)) {
                    overStdIndexs.add(index);
                }
            }
            if (undescribed) {
                DynamicObject item = details.get(indexs.get(0)).getDynamicObject("expenseitem");
                errorMsg.add(ResManager.loadKDString("第%1$s个行程中%2$s的“%3$s”合计%4$s，超出差旅标准%5$s，请填写超标说明。",
                    "SumCheckValidateMonster_0", "fi-er-opplugin", tripEntry.getInt("seq"), group[0],
                    item == null ? "" : item.getString("name"), amount.toPlainString(), standard.toPlainString()));
            }
        }
    }

    /** 超标的明细行号 */
    public List<Integer> getOverStdIndexs() {
        return overStdIndexs;
    }

    /** 超标且未说明的提示 */
    public List<String> getErrorMsg() {
        return errorMsg;
    }
}
