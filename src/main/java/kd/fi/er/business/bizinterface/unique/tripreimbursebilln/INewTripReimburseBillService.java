/*
 * Combines the reimbursement, loan-clearing, trip-business and user interfaces for a card-style
 * trip reimbursement form and adds what the cards display. This covers each trip's abstract, the
 * total label, the per-expense-item summary panel, the date limits on the start and end pickers,
 * and copying a trip's details. The displays read tripamount and entryamount as they stand, so
 * they show current figures only after the amount updates have run. Copying runs in two steps that
 * share the page cache key copytripindex: copyTripBefore stores the source trip row, and
 * copyTripAfter uses it once when the new trip gets its first detail row.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.bizinterface.common.reimburse.ITripBusinessService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.common.writeoffmoney.IClearLoanService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;

/**
 * 新差旅报销单（卡片式行程）：行程卡片的摘要、金额汇总、行程日期范围与复制行程。
 */
public interface INewTripReimburseBillService extends ITripReimburseBillService, IClearLoanService, ITripBusinessService, IUserInfoService {

    /** 所有行程的摘要。 */
    default void setFlexAbstract(IFormView view) {
        // Each trip's abstract is rebuilt independently, in row order.
        for (int i = 0; i < view.getModel().getEntryRowCount("tripentry"); i++) {
            setFlexAbstract(view, i);
        }
    }

    /**
     * 行程卡片的摘要 tripabstract：日期区间、出发地 → 目的地、出差人、行程报销金额，缺的部分略去，
     * 如 "2024-05-08~2024-05-09 北京→上海 张三、李四 ¥700.00"。
     */
    default void setFlexAbstract(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
        if (trip == null) {
            return;
        }
        List<String> parts = new ArrayList<>();
        Date start = trip.getDate("startdate");
        Date end = trip.getDate("enddate");
        // The date part appears when either date exists; a missing side prints as empty on its
        // side of the tilde.
        if (start != null || end != null) {
            parts.add(formatDate(start) + "~" + formatDate(end));
        }
        DynamicObject from = trip.getDynamicObject("from");
        DynamicObject to = trip.getDynamicObject("to");
        if (from != null || to != null) {
            // The route part appears when either place exists; a missing place prints as empty
            // around the arrow.
            parts.add((from == null ? "" : from.getString("name")) + "→" + (to == null ? "" : to.getString("name")));
        }
        // Travelers without a loaded user or name are skipped; the rest are joined with "、", and
        // an empty result adds nothing.
        String travelers = trip.getDynamicObjectCollection("travelers").stream().map(t -> t.getDynamicObject("fbasedataid"))
                .filter(u -> u != null && u.getString("name") != null).map(u -> u.getString("name")).collect(Collectors.joining("、"));
        if (!travelers.isEmpty()) {
            parts.add(travelers);
        }
        // The amount is always appended, so every abstract has at least the formatted trip amount
        // in the bill currency.
        parts.add(AmountFormatsUtil.formatMoneyByUser(CommonServiceHelper.getCurrentUserID(), (DynamicObject) model.getValue("currency"),
                trip.getBigDecimal("tripamount")));
        // The entity is set directly, so no change event fires; updateView is needed to redraw
        // that row's cell.
        trip.set("tripabstract", String.join(" ", parts));
        view.updateView("tripabstract", tripIndex);
    }

    /** 金额合计标题 lbl_totalamount：各行程报销金额之和（按用户的金额格式）。 */
    default void setSummaryAmountTitle(IFormView view) {
        Label label = view.getControl("lbl_totalamount");
        if (label == null) {
            return;
        }
        // The total is summed from the trip rows' tripamount, so it matches the sum of trips only
        // after each trip total is current.
        BigDecimal total = view.getModel().getEntryEntity("tripentry").stream().map(t -> t.getBigDecimal("tripamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        label.setText(AmountFormatsUtil.formatMoneyByUser(CommonServiceHelper.getCurrentUserID(),
                (DynamicObject) view.getModel().getValue("currency"), total));
    }

    /**
     * 金额汇总面板 summaryamountinfo：按费用项目汇总各行程明细的本位币报销金额，
     * 数据为 {items: [{name, amount}], total}。
     */
    default void sumAmountInfo(IFormView view) {
        CustomControl control = view.getControl("summaryamountinfo");
        if (control == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Long userId = CommonServiceHelper.getCurrentUserID();
        // LinkedHashMap keeps items in first-seen order. Details without an item are grouped under
        // an empty name. Example: item X at 100 and 200 plus item Y at 50 give X 300, Y 50 and
        // total 350.
        Map<String, BigDecimal> byItem = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                DynamicObject item = detail.getDynamicObject("expenseitem");
                String name = item == null ? "" : item.getString("name");
                byItem.merge(name, detail.getBigDecimal("entryamount"), BigDecimal::add);
                total = total.add(detail.getBigDecimal("entryamount"));
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        byItem.forEach((name, amount) -> {
            Map<String, Object> item = new HashMap<>(2);
            item.put("name", name);
            item.put("amount", AmountFormatsUtil.formatMoneyByUser(userId, currency, amount));
            items.add(item);
        });
        Map<String, Object> data = new HashMap<>(2);
        data.put("items", items);
        data.put("total", AmountFormatsUtil.formatMoneyByUser(userId, currency, total));
        control.setData(data);
    }

    /** 行程日期最晚为当天：公司参数 tripreimdateselectrange 为 "0" 时；否则不限。 */
    default void setTripDateRangeMax(IFormView view) {
        String range = SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(view.getModel().getValue("company")));
        // The limit is the start of today in the JVM's default zone; any other value, or no
        // parameter, sets null, which removes the limit.
        Date max = "0".equals(range) ? Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
        for (String key : Arrays.asList("startdate", "enddate")) {
            DateEdit edit = view.getControl(key);
            if (edit != null) {
                // The same limit applies to both start and end pickers; a missing control is
                // skipped.
                edit.setMaxDate(max);
            }
        }
    }

    /** 行程日期管控（istripdatecontrol）时，一个行程的开始日期不早于上一行程的结束日期；首行程不限。 */
    default void setTripDateRangeMin(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        DateEdit edit = view.getControl("startdate");
        if (edit == null) {
            return;
        }
        boolean control = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(model.getValue("company")));
        // With control on, trip index 2 cannot start before trip 1's end date. A previous trip
        // without an end date leaves no minimum, and so does the first trip.
        edit.setMinDate(control && tripIndex > 0 ? (Date) model.getValue("enddate", tripIndex - 1) : null);
    }

    /** 复制行程（copyentryrow）前记下被复制的行程，新行程的费用明细由 copyTripAfter 复制过去。 */
    default void copyTripBefore(IFormView view, BeforeDoOperationEventArgs args) {
        if (!"copyentryrow".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        // Operations other than copyentryrow leave the cache untouched. The focused trip index is
        // stored as a string.
        view.getPageCache().put("copytripindex", String.valueOf(view.getModel().getEntryCurrentRowIndex("tripentry")));
    }

    /** 复制出的行程加上明细时，改为被复制行程的全部明细（复制后不再重复处理）。 */
    default void copyTripAfter(IFormView view, AfterAddRowEventArgs e) {
        String source = view.getPageCache().get("copytripindex");
        // The parent row index of the first added row is the trip that received it.
        int target = e.getRowDataEntities()[0].getParentRowIndex();
        // Nothing is done when no copy is pending, or when the row was added under the source trip
        // itself; in that case the cache entry stays for the next add.
        if (source == null || target < 0 || Integer.parseInt(source) == target) {
            return;
        }
        // The key is removed before copying, so later rows added to the new trip are not replaced
        // again.
        view.getPageCache().remove("copytripindex");
        IDataModel model = view.getModel();
        DynamicObjectCollection sourceDetails = model.getEntryRowEntity("tripentry", Integer.parseInt(source)).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection targetDetails = model.getEntryRowEntity("tripentry", target).getDynamicObjectCollection("entryentity");
        // Whatever the new trip already holds, including the blank row just added, is replaced by
        // copies of each source detail.
        targetDetails.clear();
        for (DynamicObject detail : sourceDetails) {
            EntryCopyUtil.copyEntry2TargetColl(targetDetails, detail);
        }
        // The data collection was changed directly, so the trip totals and the detail grid must be
        // refreshed by hand.
        updateTripEntryAmount(model, target);
        view.updateView("entryentity");
    }

    /** 删除明细按钮 deleteentry：暂存、被打回的单据当前行程有明细时才显示。 */
    default void setDeleteentryOperationVisible(IFormView view) {
        IDataModel model = view.getModel();
        Object status = model.getValue("billstatus");
        // Any other or null status hides the button.
        boolean editable = "A".equals(status) || "D".equals(status);
        view.setVisible(editable && model.getEntryRowCount("entryentity") > 0, "deleteentry");
    }

    /** 多币别报销（iscurrency）关闭时，各行程明细都以单据币别报销（汇率 1），明细币别不能修改。 */
    default void setCurrencyNoCurrency(IFormView view, Boolean isCurrency) {
        boolean multiCurrency = Boolean.TRUE.equals(isCurrency);
        IDataModel model = view.getModel();
        if (!multiCurrency) {
            // Only turning the option off rewrites the details; turning it on keeps their current
            // currencies and rates.
            for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
                for (int j = 0; j < model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity").size(); j++) {
                    model.setValue("entrycurrency", model.getValue("currency"), j, i);
                    model.setValue("exchangerate", BigDecimal.ONE, j, i);
                }
            }
        }
        // The detail currency column is enabled or disabled on every call, to match the option.
        view.setEnable(multiCurrency, "entrycurrency");
    }

    private static String formatDate(Date date) {
        // A new SimpleDateFormat is created on each call because instances are not thread-safe; it
        // formats in the JVM's default time zone, and a null date gives an empty string.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
