/*
 * Mutable holder shared by the import steps: each IInvoiceService implementation gets the same
 * instance in its constructor and reads or fills its lists and maps. The lists and maps are final
 * and exposed directly, so steps change them in place instead of replacing them. The steps
 * therefore depend on order, with each step reading what earlier steps left behind.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 一次发票导入的上下文：导入的发票，由它们生成的发票分录及明细，单据与发票云配置，以及各导入
 * 服务之间传递的数据。发票分录写在 view 上，费用（行程）明细写在 extView 上。
 */
public class InvoiceContext {

    private IFormView view;
    private IFormView extView;
    /**
     * Loaded before the steps run. AddInvoiceItemServiceImpl may append items to these VOs in
     * place.
     */
    private final List<InvoiceVO> invoiceVOs = new ArrayList<>();
    /**
     * Filled by CopyInvoiceVOToInvoiceEntryBOServiceImpl in the same order as invoiceVOs; each
     * item BO in the next list points back to its entry BO.
     */
    private final List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();
    private final List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    /**
     * The type group starts out null and must be set before AddInvoiceItemServiceImpl or
     * CopyInvoiceVOToInvoiceEntryBOServiceImpl run, because both call get on it directly.
     */
    private final DbCache dbCache = new DbCache();
    private InvoiceBillMappingType mappingType;
    private Long costCompanyId;
    private boolean autoMapInvoice;
    private boolean useExpenseDate;
    /**
     * A non-null record means the trips are already confirmed, and
     * BuildTripAndMatchingInvoiceService then returns without grouping.
     */
    private AITravelRecord aiTravelRecord;
    /** 重新导入的发票原关联的费用明细：发票序列号 -> 费用明细 id */
    private final Map<String, Long> serialNoExpenseMap = new HashMap<>();
    /** 本次导入的发票分录 id -> 其费用（行程）明细 id，尚未生成明细时为 null */
    private final Map<Long, Long> invoiceExpenseMap = new LinkedHashMap<>();

    /** Data read once per import. */
    public static class DbCache {
        private InvoiceTypeGroup invoiceTypeGroup;

        public InvoiceTypeGroup getInvoiceTypeGroup() {
            return invoiceTypeGroup;
        }

        public void setInvoiceTypeGroup(InvoiceTypeGroup invoiceTypeGroup) {
            this.invoiceTypeGroup = invoiceTypeGroup;
        }
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getExtView() {
        return extView;
    }

    public void setExtView(IFormView extView) {
        this.extView = extView;
    }

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public DbCache getDbCache() {
        return dbCache;
    }

    public InvoiceBillMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(InvoiceBillMappingType mappingType) {
        this.mappingType = mappingType;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public boolean isAutoMapInvoice() {
        return autoMapInvoice;
    }

    public void setAutoMapInvoice(boolean autoMapInvoice) {
        this.autoMapInvoice = autoMapInvoice;
    }

    public boolean isUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    public AITravelRecord getAiTravelRecord() {
        return aiTravelRecord;
    }

    public void setAiTravelRecord(AITravelRecord aiTravelRecord) {
        this.aiTravelRecord = aiTravelRecord;
    }

    public Map<String, Long> getSerialNoExpenseMap() {
        return serialNoExpenseMap;
    }

    public Map<Long, Long> getInvoiceExpenseMap() {
        return invoiceExpenseMap;
    }
}
