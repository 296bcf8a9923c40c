package kd.fi.er.formplugin.invoicecloud.v2;

/**
 * AI差旅新建报销单（移动端）ai导入发票：与电脑端同一流程；移动端没有工具栏，由单据进入发票一步时直接调用其
 * beforeItemClick、itemClick（ainewimportinvoice）。
 */
public class ImportInvoiceForNewTripReimMobAiPlugin extends ImportInvoiceForNewTripReimPCAiPlugin {
}
