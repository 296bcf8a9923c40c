package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 单据复制
 */
public class DataCopyUtils {

    private static final String[] LINK_ENTRIES = {"writeoffapply", "writeoffmoney"};

    /** A copied bill writes off no applications or loans of its source: those rows are dropped. */
    public static void afterCopyBill(IDataModel model, IFormView view) {
        for (String entry : LINK_ENTRIES) {
            if (model.getProperty(entry) != null) {
                model.deleteEntryData(entry);
            }
        }
    }

    /** A copied bill is dated today. */
    public static void handleData(IDataModel model, IFormView view) {
        if (model.getProperty("bizdate") != null) {
            model.setValue("bizdate", new Date());
        }
    }

    /** 复制的单据收款行没有付过款：已付金额为 0，未付金额为收款金额。 */
    public static void processAccountEntryafterCopyBill(IDataModel model, IFormView view) {
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            model.setValue("accpayedamount", BigDecimal.ZERO, i);
            model.setValue("accnotpayamount", model.getValue("receiveamount", i), i);
        }
    }
}
