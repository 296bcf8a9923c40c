/*
 * Groups the context's invoice entry BOs into date ranges keyed "start~end" and stores them for
 * confirmation only when more than one range results. It needs the entry BOs to exist already. A
 * sorted map walks the distinct invoice dates in order. It returns at once when a travel record is
 * already set.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 智能行程：未经确认的导入按开票日期把发票分成行程（相邻日期相差不超过一天的属于同一行程）。
 * 分出多个行程时，将行程记入页面缓存 AITRIPRECORDS，并以 AITRIPCONFIRM = "need" 请用户确认；
 * 用户确认后带着确认的行程重新导入，此时行程已按确认结果生成。
 */
public class BuildTripAndMatchingInvoiceService implements IInvoiceService {

    /**
     * One day in milliseconds: the largest gap between consecutive invoice dates that still counts
     * as the same trip.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final InvoiceContext invoiceContext;

    public BuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        if (invoiceContext.getAiTravelRecord() != null) {
            return;
        }
        TreeMap<Date, List<String>> byDate = new TreeMap<>();
        for (InvoiceEntryBO entryBO : invoiceContext.getInvoiceEntryBOs()) {
            // Entries without an invoice date are left out of every trip, and entries sharing a
            // date share one list.
            if (entryBO.getInvoiceDate() != null) {
                byDate.computeIfAbsent(entryBO.getInvoiceDate(), k -> new ArrayList<>()).add(entryBO.getSerialNo());
            }
        }
        TravelRecordMap travelRecordMap = new TravelRecordMap();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date start = null;
        Date end = null;
        List<String> serialNos = new ArrayList<>();
        for (Map.Entry<Date, List<String>> day : byDate.entrySet()) {
            // A gap of more than one day closes the current trip. For example, dates on the 1st,
            // 2nd and 4th give 1st~2nd and 4th~4th, since the 2nd and 4th are two days apart.
            if (end != null && day.getKey().getTime() - end.getTime() > DAY) {
                travelRecordMap.getRecords().put(format.format(start) + "~" + format.format(end), serialNos);
                start = null;
                serialNos = new ArrayList<>();
            }
            start = start == null ? day.getKey() : start;
            end = day.getKey();
            serialNos.addAll(day.getValue());
        }
        // The loop never closes the last trip, so it is added here; start stays null when no entry
        // has a date.
        if (start != null) {
            travelRecordMap.getRecords().put(format.format(start) + "~" + format.format(end), serialNos);
        }
        if (travelRecordMap.getRecords().size() > 1) {
            invoiceContext.getView().getPageCache().put("AITRIPRECORDS", JSON.toJSONString(travelRecordMap));
            invoiceContext.getView().getPageCache().put("AITRIPCONFIRM", "need");
        }
    }
}
