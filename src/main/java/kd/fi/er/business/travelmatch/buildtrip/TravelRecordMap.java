/*
 * Holds the trips recognised from invoices for JSON binding, as a map from a start~end date key to
 * the invoice serial numbers that belong to that trip.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 由发票识别出的行程（JSON）：行程（"开始日期~结束日期"，日期为 yyyy-MM-dd）-> 属于该行程的发票序列号
 */
public class TravelRecordMap {

    /**
     * A LinkedHashMap keeps the trips in the order they were inserted.
     */
    private Map<String, List<String>> records = new LinkedHashMap<>();

    public Map<String, List<String>> getRecords() {
        return records;
    }

    public void setRecords(Map<String, List<String>> records) {
        this.records = records;
    }
}
