/*
 * Stand-in for the invoice cloud's selection page (er_invoicecloud_select): it lists the invoices
 * the cloud holds for the company of the page's taxRegNum (InvoiceCloudServer.heldFor); the user
 * selects rows, and OK returns their serial numbers.
 */
package invoicecloud;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceSelectPlugin extends AbstractFormPlugin {
    private static final String[] SHOWN = {"serialNo", "invoiceType", "invoiceNo", "invoiceDate", "totalAmount", "salerName"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        for (JSONObject invoice : InvoiceCloudServer.heldFor(this.getView().getFormShowParameter().getCustomParam("taxRegNum"))) {
            int row = model.createNewEntryRow("invoiceentry");
            for (String key : SHOWN) {
                model.setValue(key.toLowerCase(), invoice.get(key), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            List<String> serialNos = new ArrayList<>();
            for (int row : ((EntryGrid) this.getControl("invoiceentry")).getSelectRows()) {
                serialNos.add((String) this.getModel().getValue("serialno", row));
            }
            this.getView().returnDataToParent(serialNos);
            this.getView().close();
        }
    }
}
