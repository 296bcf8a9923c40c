/*
 * Walks the context's invoice VOs and, for each one without items, appends a single synthetic item
 * whose amounts come from the invoice totals. Afterwards, every VO in the context has at least one
 * item for the conversion into entries.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 导入前预处理：没有明细的发票（如车票、机票）补一行明细，承载整张发票的金额；
 * 明细名称为发票类型名称，税率 = 税额 / 不含税金额
 */
public class AddInvoiceItemServiceImpl implements IInvoiceService {

    private final InvoiceContext invoiceContext;

    public AddInvoiceItemServiceImpl(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        for (InvoiceVO invoiceVO : invoiceContext.getInvoiceVOs()) {
            if (!invoiceVO.getItems().isEmpty()) {
                continue;
            }
            BigDecimal totalAmount = nvl(invoiceVO.getTotalAmount());
            BigDecimal taxAmount = nvl(invoiceVO.getTaxAmount());
            // The pre-tax amount is the total minus the tax, with missing totals read as zero.
            BigDecimal amount = totalAmount.subtract(taxAmount);
            InvoiceItemVO item = new InvoiceItemVO();
            DynamicObject type = invoiceContext.getDbCache().getInvoiceTypeGroup().get(invoiceVO.getInvoiceType());
            // An unknown type number falls back to the raw type code as the item name.
            item.setGoodsName(type == null ? invoiceVO.getInvoiceType() : type.getString("name"));
            item.setNum(BigDecimal.ONE);
            item.setUnitPrice(amount);
            item.setDetailAmount(amount);
            item.setTaxAmount(taxAmount);
            // The rate is rounded half up to two places, and a zero pre-tax amount gives rate 0
            // instead of a division error. For example, total 106 and tax 6 give amount 100 and
            // rate 0.06.
            item.setTaxRate(amount.signum() == 0 ? BigDecimal.ZERO : taxAmount.divide(amount, 2, RoundingMode.HALF_UP));
            invoiceVO.getItems().add(item);
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
