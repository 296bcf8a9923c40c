/*
 * Places each invoice's expense row under a trip row of a travel bill, replacing the base
 * service's choice of parent row, which is asked for before each new expense row is made and
 * becomes the current row of the trip entry. The invoice's date range comes from the context's AI
 * travel record when one of its trips lists the invoice's serial number; otherwise the range is
 * the invoice date alone. The first trip whose start and end dates enclose that range is used, and
 * a new trip row with the range is created when none does.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 差旅报销：发票生成的费用明细放在其所属的行程下。有确认过的智能行程时，行程按其中的
 * “开始日期~结束日期”生成，发票归入列有其序列号的行程；否则归入开始、结束日期包含开票日期的
 * 行程，没有时以开票日期新建一个行程。
 */
public class CreateTripAndItemEntryServiceImpl extends CreateExpenseItemEntryServiceImpl {

    public CreateTripAndItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    protected int parentRowFor(IDataModel model, InvoiceEntryBO entryBO) {
        String tripKey = invoiceContext.getMappingType().parentEntryKey;
        Date start = entryBO.getInvoiceDate();
        Date end = entryBO.getInvoiceDate();
        if (invoiceContext.getAiTravelRecord() != null) {
            for (Map.Entry<String, List<String>> trip : invoiceContext.getAiTravelRecord().getTravelRecordMap().getRecords().entrySet()) {
                // The loop does not stop at a match, so if several trips list the same serial
                // number, the last one in the map's iteration order sets the range.
                if (trip.getValue().contains(entryBO.getSerialNo())) {
                    String[] range = trip.getKey().split("~");
                    start = parse(range[0]);
                    end = parse(range[1]);
                }
            }
        }
        DynamicObjectCollection trips = model.getEntryEntity(tripKey);
        for (int i = 0; i < trips.size(); i++) {
            DynamicObject trip = trips.get(i);
            Date tripStart = trip.getDate("startdate");
            Date tripEnd = trip.getDate("enddate");
            // The check includes both ends: a range equal to the trip's own dates matches. Trips
            // missing a date are skipped, and a null invoice date with no matching record never
            // matches, so a new trip with empty dates is created.
            if (start != null && tripStart != null && tripEnd != null && !start.before(tripStart) && !end.after(tripEnd)) {
                return i;
            }
        }
        int row = model.createNewEntryRow(tripKey);
        model.setValue("startdate", start, row);
        model.setValue("enddate", end, row);
        return row;
    }

    private static Date parse(String date) {
        try {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe to share.
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("行程日期不正确：" + date, e);
        }
    }
}
