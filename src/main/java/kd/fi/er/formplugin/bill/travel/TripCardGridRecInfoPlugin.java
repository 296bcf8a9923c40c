/*
 * Edits one receipt row. Each field in FIELDS is copied from the show parameters into the model
 * when the page opens. On OK the same fields are read back and returned together with the caller's
 * entryIndex, so the caller knows which row to update.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 收款信息（移动端）：显示收款行传入的字段，确定时连同行号（entryIndex）返回修改后的值
 */
public class TripCardGridRecInfoPlugin extends AbstractFormPlugin {

    /**
     * Every name here must be both a custom parameter key and a field of this page.
     */
    private static final String[] FIELDS = {"paymode", "payer", "payername", "payeraccountname", "payeraccount", "payerbank",
            "accountcurrency", "accexchangerate", "orireceiveamount", "receiveamount", "iscurrency"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (String field : FIELDS) {
            this.getModel().setValue(field, this.getView().getFormShowParameter().getCustomParam(field));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(16);
            // entryIndex is passed back unchanged.
            returnData.put("entryIndex", this.getView().getFormShowParameter().getCustomParam("entryIndex"));
            for (String field : FIELDS) {
                returnData.put(field, this.getModel().getValue(field));
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
