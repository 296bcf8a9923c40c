package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 邮箱取票相关表单：处理从邮件收取的发票（er_mail_invoice_scan）的表单
 */
public interface MailInvoiceFormAware {

    /** A new form is made by the current user, now: creator and createtime, where the form has them. */
    default void initNewData(IDataModel model) {
        if (model.getProperty("creator") != null) {
            model.setValue("creator", RequestContext.get().getCurrUserId());
        }
        if (model.getProperty("createtime") != null) {
            model.setValue("createtime", new Date());
        }
    }
}
