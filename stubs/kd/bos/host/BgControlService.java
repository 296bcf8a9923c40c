/*
 * Stands in for the budget-control server (app "epm", cloud "eb", service "BgControlService").
 * It answers from the budget rows it holds in the store as "eb_budget" records:
 * entity (bill type), org (company id), period ("yyyy-MM"), currency (currency number), budget,
 * occupation, execute, and the rows of "dimensions" (dimension: the dimension number, prop: the
 * bill field, "entry.field" for an entry field, number: the member's number).
 * isShowBalance: whether any budget row controls the bill type in the org.
 * queryBalance: the budget rows of the bill's type, company and period (month of bizdate) whose
 * dimensions all match the bill (base data compared by number), each as one JSON record with
 * budget, occupation, execute, balance = budget - occupation - execute, Currency {number} and one
 * object per dimension {"dimension.number", "dimension.prop", number}. A budget row matched by
 * exactly one entry row carries that row's seq as entrySeq; one matched by several rows (or by the
 * header) carries none, and the caller matches it to rows by its dimensions. A bill without a
 * business date cannot be placed in a period and is refused.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

public class BgControlService {
    private static final String BUDGET = "eb_budget";

    public Boolean isShowBalance(String entityNumber, Long orgId) {
        for (DynamicObject budget : Store.list(BUDGET)) {
            if (Values.same(budget.get("entity"), entityNumber) && Values.same(budget.get("org"), orgId)) {
                return true;
            }
        }
        return false;
    }

    public String queryBalance(DynamicObject bill) {
        Date bizdate = bill.getDate("bizdate");
        if (bizdate == null) {
            throw new KDBizException("单据业务日期为空，无法确定预算期间。");
        }
        String period = new SimpleDateFormat("yyyy-MM").format(bizdate);
        JSONArray out = new JSONArray();
        for (DynamicObject budget : Store.list(BUDGET)) {
            if (!Values.same(budget.get("entity"), bill.getDataEntityType().getName())
                    || !Values.same(budget.get("org"), bill.get("company_id")) || !period.equals(budget.getString("period"))) {
                continue;
            }
            DynamicObjectCollection dims = budget.getDynamicObjectCollection("dimensions");
            String entry = null;
            for (DynamicObject dim : dims) {
                String prop = dim.getString("prop");
                if (prop.contains(".")) {
                    entry = prop.substring(0, prop.indexOf('.'));
                }
            }
            List<DynamicObject> matched = new ArrayList<>();
            if (entry == null) {
                if (matches(bill, null, dims)) {
                    matched.add(null);
                }
            } else {
                for (DynamicObject row : rowsOf(bill, entry)) {
                    if (matches(bill, row, dims)) {
                        matched.add(row);
                    }
                }
            }
            if (!matched.isEmpty()) {
                out.add(record(budget, dims, matched.size() == 1 && matched.get(0) != null ? matched.get(0) : null));
            }
        }
        return out.toJSONString();
    }

    private static JSONObject record(DynamicObject budget, DynamicObjectCollection dims, DynamicObject row) {
        JSONObject rec = new JSONObject();
        if (row != null) {
            rec.put("entrySeq", row.getInt("seq"));
        }
        BigDecimal amount = budget.getBigDecimal("budget");
        BigDecimal occupation = budget.getBigDecimal("occupation");
        BigDecimal execute = budget.getBigDecimal("execute");
        rec.put("budget", amount);
        rec.put("occupation", occupation);
        rec.put("execute", execute);
        rec.put("balance", amount.subtract(occupation).subtract(execute));
        JSONObject currency = new JSONObject();
        currency.put("number", budget.getString("currency"));
        rec.put("Currency", currency);
        for (DynamicObject dim : dims) {
            JSONObject d = new JSONObject();
            d.put("dimension.number", dim.getString("dimension"));
            d.put("dimension.prop", dim.getString("prop"));
            d.put("number", dim.getString("number"));
            rec.put(dim.getString("dimension"), d);
        }
        return rec;
    }

    /** The rows of the named entry, at the top level or under the rows of any other entry. */
    private static List<DynamicObject> rowsOf(DynamicObject obj, String entry) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                boolean named = rows.getDynamicObjectType() != null && entry.equalsIgnoreCase(rows.getDynamicObjectType().getName());
                for (DynamicObject row : rows) {
                    if (named) {
                        out.add(row);
                    } else {
                        out.addAll(rowsOf(row, entry));
                    }
                }
            }
        }
        return out;
    }

    private static boolean matches(DynamicObject bill, DynamicObject row, DynamicObjectCollection dims) {
        for (DynamicObject dim : dims) {
            String prop = dim.getString("prop");
            boolean onRow = prop.contains(".");
            Object value = (onRow ? row : bill).get(onRow ? prop.substring(prop.lastIndexOf('.') + 1) : prop);
            Object number = value instanceof DynamicObject ? ((DynamicObject) value).get("number") : value;
            if (number == null || !number.toString().equalsIgnoreCase(dim.getString("number"))) {
                return false;
            }
        }
        return true;
    }
}
