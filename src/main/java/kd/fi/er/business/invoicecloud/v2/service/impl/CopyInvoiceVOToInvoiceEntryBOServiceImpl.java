/*
 * Runs once the invoice VOs and the invoice type group are in the context. It appends one entry BO
 * per VO and one item BO per VO item, linking each item BO to its entry BO. The currency lookup
 * reads the bill's model when an invoice gives no currency number, so the view must also be set.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 将发票云发票（InvoiceVO）转为待写入发票分录和发票明细分录的数据（BO），放入上下文：
 * 发票类型按编码取基础资料，专用发票可抵扣；币别按编码取，未给出时为单据本位币；
 * 明细税率唯一时记为发票税率；发票云的查验状态（1 通过，2 不通过）带入，其余为未查验。
 */
public class CopyInvoiceVOToInvoiceEntryBOServiceImpl implements IInvoiceService {

    private final InvoiceContext invoiceContext;

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        for (InvoiceVO invoiceVO : invoiceContext.getInvoiceVOs()) {
            InvoiceEntryBO entryBO = toEntryBO(invoiceVO);
            invoiceContext.getInvoiceEntryBOs().add(entryBO);
            for (InvoiceItemVO itemVO : invoiceVO.getItems()) {
                InvoiceItemEntryBO itemBO = new InvoiceItemEntryBO();
                itemBO.setInvoiceEntryBO(entryBO);
                // Item amounts are zero-filled, so these fields on the item BO are never null.
                itemBO.setInvoiceItemTaxRate(nvl(itemVO.getTaxRate()));
                itemBO.setGoodsCode(itemVO.getGoodsCode());
                itemBO.setInvoiceItemTaxAmout(nvl(itemVO.getTaxAmount()));
                itemBO.setExcludeAmount(nvl(itemVO.getDetailAmount()));
                itemBO.setUnitPrice(nvl(itemVO.getUnitPrice()));
                itemBO.setUnit(itemVO.getUnit());
                itemBO.setSpecModel(itemVO.getSpecModel());
                itemBO.setNum(nvl(itemVO.getNum()));
                itemBO.setGoodsName(itemVO.getGoodsName());
                invoiceContext.getInvoiceItemEntryBOs().add(itemBO);
            }
        }
    }

    private InvoiceEntryBO toEntryBO(InvoiceVO invoiceVO) {
        InvoiceEntryBO entryBO = new InvoiceEntryBO();
        DynamicObject type = invoiceContext.getDbCache().getInvoiceTypeGroup().get(invoiceVO.getInvoiceType());
        entryBO.setInvoiceType(invoiceVO.getInvoiceType());
        // The type id stays null for a type number that is not in the group.
        entryBO.setInvoiceTypeId(type == null ? null : ErCommonUtils.getPk(type.get("id")));
        // Only types flagged isspecial are deductible; an unknown type is not deductible.
        entryBO.setOffset(type != null && type.getBoolean("isspecial"));
        entryBO.setInvoiceCode(invoiceVO.getInvoiceCode());
        entryBO.setInvoiceNo(invoiceVO.getInvoiceNo());
        entryBO.setInvoiceDate(parseDate(invoiceVO.getInvoiceDate()));
        entryBO.setTotalAmount(nvl(invoiceVO.getTotalAmount()));
        BigDecimal itemTax = invoiceVO.getItems().stream().map(item -> nvl(item.getTaxAmount())).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The invoice's own tax amount wins, and item taxes are summed only when it is absent. For
        // example, items taxed 3 and 3.5 give 6.5.
        entryBO.setTaxAmount(invoiceVO.getTaxAmount() == null ? itemTax : invoiceVO.getTaxAmount());
        // Stripping trailing zeros makes 0.060 and 0.06 the same rate, and the linked set keeps
        // the order in which rates first appear.
        Set<BigDecimal> rates = invoiceVO.getItems().stream().map(item -> nvl(item.getTaxRate()).stripTrailingZeros())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Each rate is shown as a percentage: rates 0.06 and 0.13 give "6%,13%", and an invoice
        // with no items gives an empty string.
        entryBO.setAllTaxRate(rates.stream().map(rate -> rate.movePointRight(2).stripTrailingZeros().toPlainString() + "%")
                .collect(Collectors.joining(",")));
        // Several distinct rates, or none at all, leave the entry rate at 0.
        entryBO.setTaxRate(rates.size() == 1 ? rates.iterator().next() : BigDecimal.ZERO);
        entryBO.setCurrencyId(currencyId(invoiceVO.getCurrency()));
        entryBO.setPassengerName(invoiceVO.getPassengerName());
        entryBO.setValidateMessage(invoiceVO.getValidateMessage());
        entryBO.setRemark_Invoice(invoiceVO.getRemark());
        entryBO.setBuyerOrgName(invoiceVO.getBuyerName());
        entryBO.setBuyerTaxNo(invoiceVO.getBuyerTaxNo());
        entryBO.setMakeOutCompanyName(invoiceVO.getSalerName());
        entryBO.setSerialNo(invoiceVO.getSerialNo());
        entryBO.setAirportConstructionFee(nvl(invoiceVO.getAirportConstructionFee()));
        entryBO.setSeatGrade(invoiceVO.getSeatGrade());
        // Cloud codes 1 and 2 map to passed and failed; any other value, including null, maps to
        // unchecked.
        entryBO.setValidateStatus("1".equals(invoiceVO.getCheckStatus()) ? CheckStatus.OK.getValue()
                : "2".equals(invoiceVO.getCheckStatus()) ? CheckStatus.NOT_OK.getValue() : CheckStatus.UNCHECK.getValue());
        entryBO.setDownloadUrl(invoiceVO.getDownloadUrl());
        // The entry takes the first item's name. For invoices that had no items, this is the type
        // name set by AddInvoiceItemServiceImpl.
        entryBO.setGoodsName(invoiceVO.getItems().isEmpty() ? null : invoiceVO.getItems().get(0).getGoodsName());
        entryBO.setBillingPoolId(invoiceVO.getBillingPoolId());
        entryBO.setOriBalanceAmount(invoiceVO.getOriBalanceAmount());
        return entryBO;
    }

    /** The currency with that number, or the bill's currency when the invoice names none. */
    private Long currencyId(String number) {
        if (StringUtils.isBlank(number)) {
            return ErCommonUtils.getPk(invoiceContext.getView().getModel().getValue("currency"));
        }
        // An unknown currency number gives null rather than the bill currency.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("number", "=", number)});
        return currency == null ? null : currency.getLong("id");
    }

    /** 开票日期 yyyy-MM-dd；为空或无法识别时为 null */
    private static Date parseDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        // The text is trimmed and parsed with yyyy-MM-dd; a ParseException gives null instead of
        // stopping the import.
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
