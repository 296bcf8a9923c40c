/*
 * Immutable result of an unlink request: success is true only when the cloud's errcode is 0000,
 * and the cloud's description is kept alongside it.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 发票云解除发票与单据关联的应答
 */
public class DeleteInvoiceRespParam {

    private final boolean success;
    private final String description;

    public DeleteInvoiceRespParam(boolean success, String description) {
        this.success = success;
        this.description = description;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }
}
