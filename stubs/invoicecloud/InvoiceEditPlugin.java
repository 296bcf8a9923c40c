/*
 * Stand-in for the invoice cloud's edit page (er_invoicecloud_edit): it shows the held invoice of
 * the page's serialNo (its head and items); OK has the cloud hold the edited invoice under the
 * serial number it gives (InvoiceCloudServer.edit) and returns {oldSerialNo, serialNo}.
 */
package invoicecloud;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceEditPlugin extends AbstractFormPlugin {
    private static final String[] HEAD = {"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "taxAmount"};
    /** Item fields of the page and the cloud's item keys. */
    private static final String[][] ITEM = {{"goodsname", "goodsName"}, {"detailamount", "detailAmount"},
            {"itemtaxrate", "taxRate"}, {"itemtaxamount", "taxAmount"}};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        JSONObject invoice = InvoiceCloudServer.held(serialNo());
        for (String key : HEAD) {
            model.setValue(key.toLowerCase(), invoice.get(key));
        }
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            int row = model.createNewEntryRow("items");
            for (String[] field : ITEM) {
                model.setValue(field[0], items.getJSONObject(i).get(field[1]), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            IDataModel model = this.getModel();
            JSONObject invoice = InvoiceCloudServer.held(serialNo());
            for (String key : HEAD) {
                invoice.put(key, model.getValue(key.toLowerCase()));
            }
            JSONArray items = invoice.getJSONArray("items");
            for (int row = 0; row < model.getEntryRowCount("items"); row++) {
                for (String[] field : ITEM) {
                    items.getJSONObject(row).put(field[1], model.getValue(field[0], row));
                }
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("oldSerialNo", serialNo());
            returnData.put("serialNo", InvoiceCloudServer.edit(serialNo(), invoice));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private String serialNo() {
        return this.getView().getFormShowParameter().getCustomParam("serialNo");
    }
}
