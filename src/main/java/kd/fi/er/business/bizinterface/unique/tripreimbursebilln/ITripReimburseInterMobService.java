/*
 * Default methods that a mobile trip reimbursement form mixes in to drive its step pages and keep
 * derived fields filled. setPageVisible and setTopStep both take the same zero-based step index:
 * the first switches the step panels and buttons and records the step in the page cache, the
 * second passes the step to the step bar. The remaining methods read the form's model and write
 * back into it.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 移动端差旅报销单（行程卡片）：分步页面、折叠面板、发票号、复制后的分录与摘要。
 * 分步页面（从 0 起）：0 基本信息，1 发票，2 行程，3 收款与冲借款，4 确认提交。
 */
public interface ITripReimburseInterMobService {

    /** 各步页面的面板，按步骤顺序。 */
    List<String> STEP_PAGES = Arrays.asList("flex_baseinfo", "flex_invoice", "flex_trip", "flex_account", "flex_confirm");

    /**
     * 显示第 page 步（从 0 起）的面板，其余隐藏，当前步记入页面缓存 currentStep；首步没有上一步，末步没有下一步而有提交。
     * 超出步骤范围时不变。
     */
    default void setPageVisible(IFormView view, int page) {
        // Out-of-range pages return before the cache is touched, so this method only ever stores a
        // valid index of STEP_PAGES in currentStep.
        if (page < 0 || page >= STEP_PAGES.size()) {
            return;
        }
        view.getPageCache().put("currentStep", String.valueOf(page));
        for (int i = 0; i < STEP_PAGES.size(); i++) {
            view.setVisible(i == page, STEP_PAGES.get(i));
        }
        // With five pages, page 0 hides pre, page 4 hides next and shows bar_submit, and pages 1
        // to 3 show both pre and next.
        view.setVisible(page > 0, "pre");
        view.setVisible(page < STEP_PAGES.size() - 1, "next");
        view.setVisible(page == STEP_PAGES.size() - 1, "bar_submit");
    }

    /** 顶部步骤条 mobstepbar：当前步（从 0 起）与是否启用发票云（费用承担公司，"1"/"0"）。 */
    default void setTopStep(IFormView view, int step) {
        CustomControl stepBar = view.getControl("mobstepbar");
        if (stepBar == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("currentStep", step);
        data.put("enableInvoice", KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(view.getModel().getValue("costcompany"))) ? "1" : "0");
        stepBar.setData(data);
    }

    /** 关联申请、冲借款、发票面板：没有分录行时折叠，有时展开。 */
    default void collapseEntryFlex(IFormView view) {
        // Each pair is {container control key, entry key}; a container the form lacks is skipped.
        String[][] panels = {{"advconapoffapply", "writeoffapply"}, {"advconaploan", "clearloanentry"}, {"advconapinvoice", "invoiceentry"}};
        for (String[] panel : panels) {
            Container container = view.getControl(panel[0]);
            if (container != null) {
                // The panel is folded exactly when the entry has zero rows, so a panel re-expands
                // once rows are added and this is called again.
                container.setCollapse(view.getModel().getEntryRowCount(panel[1]) == 0);
            }
        }
    }

    /** 明细的发票号（显示用 invoiceno_ext）取其关联的发票号 invoiceno_entry。 */
    default void setInvoicenoExt(IFormView view) {
        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            // Details are read from the i-th trip row; setValue with (j, i) then addresses detail
            // row j under parent trip row i.
            List<DynamicObject> details = model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < details.size(); j++) {
                model.setValue("invoiceno_ext", details.get(j).get("invoiceno_entry"), j, i);
            }
        }
    }

    /** 复制的单据不带源单的发票和差旅订单：发票、发票明细与订单分录清空，月结金额为 0。 */
    default void clearEntryAfterCopyData(IDataModel model) {
        // An entry is cleared only if the model defines it, so forms lacking one of the three
        // entries don't fail here.
        for (String entry : Arrays.asList("invoiceentry", "invoiceitementry", "orderentry")) {
            if (model.getProperty(entry) != null) {
                model.deleteEntryData(entry);
            }
        }
        model.setValue("monthsettleamount", BigDecimal.ZERO);
    }

    /** 单据摘要 description：表头费用项目与各行程费用项目的名称（去重），以"、"连接；都没有时不变。 */
    default void setDiscription(IFormView view) {
        IDataModel model = view.getModel();
        // LinkedHashSet drops repeated names and keeps first-seen order: the head item first, then
        // trips in row order. For example, head Travel with trips Travel and Hotel gives
        // "Travel、Hotel".
        Set<String> names = new LinkedHashSet<>();
        DynamicObject headItem = (DynamicObject) model.getValue("headexpenseitem");
        if (headItem != null) {
            names.add(headItem.getString("name"));
        }
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            DynamicObject item = trip.getDynamicObject("tripexpenseitem");
            if (item != null) {
                names.add(item.getString("name"));
            }
        }
        if (!names.isEmpty()) {
            model.setValue("description", String.join("、", names));
        }
    }

    /** 明细币别变化：明细汇率取新币别到单据币别的汇率（同币别为 1；汇率表没有时不变）。 */
    default void setDetailExchangeRateByCurrency(IFormView view, String fieldName, ChangeData changeData) {
        IDataModel model = view.getModel();
        // The changed field is a detail under a trip row, so the event's row index is the detail
        // row and its parent row index is the trip.
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        // Converts from the detail's new currency, read from fieldName, to the bill currency,
        // using the bill company's settings.
        BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(model.getValue(fieldName, row, trip)),
                ErCommonUtils.getPk(model.getValue("currency")), ErCommonUtils.getPk(model.getValue("company")), model, null, 0);
        if (rate != null) {
            model.setValue("exchangerate", rate, row, trip);
        }
    }
}
