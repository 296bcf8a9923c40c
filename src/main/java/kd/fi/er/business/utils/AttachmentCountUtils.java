/*
 * Counts the bos_attachment rows whose billtype is the view's entity and whose interid is the
 * bill's pk, and writes that count into attachmentcount. Forms without that field are skipped
 * before any query.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据附件数
 */
public class AttachmentCountUtils {

    /** Writes the number of the bill's attachments (bos_attachment rows: billtype, interid) into attachmentcount. */
    public static void setAttachmentCount(FormOperate operate, IDataModel model, IFormView view) {
        if (model.getProperty("attachmentcount") == null) {
            return;
        }
        Object pk = model.getDataEntity().getPkValue();
        // Each matching row counts once; the id column is fetched only to count rows.
        int count = QueryServiceHelper.query("bos_attachment", "id", new QFilter[]{
                new QFilter("billtype", "=", view.getEntityId()), new QFilter("interid", "=", pk)}).size();
        model.setValue("attachmentcount", count);
    }
}
