/*
 * Base plugin for bills that import upstream rows. Subclasses supply the delete operation key, the
 * amount recalculation and the entry refresh. handleDeleteEvt deletes the rows itself and then
 * runs those steps in that order. getOpenBillType and openLinkedForm let a hyperlink find and open
 * the source bill by its id.
 */
package kd.fi.er.formplugin.botp.up;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入上游单据（申请、借款、预付等）的单据插件基类：删除引入的分录后重算金额，超链接打开来源单据。
 */
public abstract class ErAbstractBotpUpPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * 核销分录可能引用的上游单据类型，行上未记录单据类型时按单据ID逐个查找
     */
    private static final String[] SOURCE_BILL_TYPES = {"er_dailyapplybill", "er_dailyloanbill", "er_tripreqbill", "er_prepaybill",
            "er_withholdingbill"};

    /**
     * 删除分录操作：删除操作标识为 getDelelteOperateKey 时，由插件删除所选行（未选时为当前行），再重算金额、刷新分录。
     *
     * @param args   操作前事件
     * @param source 删除分录操作
     */
    protected void handleDeleteEvt(BeforeDoOperationEventArgs args, Object source) {
        DeleteEntry deleteEntry = (DeleteEntry) source;
        if (!this.getDelelteOperateKey().equalsIgnoreCase(deleteEntry.getOperateKey())) {
            return;
        }
        // The platform delete is cancelled so that the plugin decides which rows go and can
        // recalculate right after.
        args.setCancel(true);
        String entryKey = deleteEntry.getEntryKey();
        Control grid = this.getControl(entryKey);
        // A control that is not an entry grid yields no selection.
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        // With nothing selected, the current row is deleted instead.
        if (rows.length == 0) {
            rows = new int[]{this.getModel().getEntryCurrentRowIndex(entryKey)};
        }
        this.getModel().deleteEntryRows(entryKey, rows);
        // Amounts are recalculated only after the deletion, so the totals exclude the removed
        // rows.
        this.recalculateAmount();
        this.updateEntriesView();
    }

    /**
     * 按单据ID查找来源单据类型
     *
     * @param billId 单据ID
     * @return 单据类型，找不到时为 null
     */
    protected String getOpenBillType(String billId) {
        // billId must be a numeric string, because Long.valueOf throws otherwise.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))};
        // Types are tried in array order, and the first one holding the id wins.
        for (String billType : SOURCE_BILL_TYPES) {
            if (QueryServiceHelper.exists(billType, filters)) {
                return billType;
            }
        }
        // null means none of the listed types holds the id.
        return null;
    }

    /**
     * 在新页签中查看关联单据
     *
     * @param billId   单据ID
     * @param billType 单据类型
     */
    protected void openLinkedForm(String billId, String billType) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billType);
        parameter.setPkId(Long.valueOf(billId));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * @return 删除分录的操作标识
     */
    protected abstract String getDelelteOperateKey();

    /**
     * 分录变化后重算单据金额
     */
    protected abstract void recalculateAmount();

    /**
     * 刷新引入数据所在的分录
     */
    protected abstract void updateEntriesView();
}
