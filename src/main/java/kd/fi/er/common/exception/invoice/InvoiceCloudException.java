/*
 * Checked exception carrying the message of a failed invoice cloud call, so callers must catch or
 * declare it.
 */
package kd.fi.er.common.exception.invoice;

/**
 * 发票云服务调用失败（发票云返回错误码或无法解析的应答）
 */
public class InvoiceCloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }
}
