/*
 * Works out where a mobile trip page stands among the bill's trips and fills that page's card
 * title and date limits. getTrueTripIndex reads the parent bill's div2Index cache to turn the
 * page's elementId into a trip row number. setTripTitle shows that number, plus one, as the trip's
 * ordinal. refreshOrderLabel shows the number of selected orders.
 * setTripReimDateRangeByTripDateControl bounds a trip's date pickers by the trips next to it.
 */
package kd.fi.er.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateTimeEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 移动端行程卡片：单据的每个行程显示在一个子页面（行程页）中，子页面打开时带入它所在卡片的 elementId；
 * 单据的页面缓存 div2Index 按行程顺序记下各卡片的 elementId（JSON 数组），elementId 键下记下卡片中子页面的 pageId。
 */
public class InterTripUtils {

    /** 行程页对应单据中的行程行号：其 elementId 在单据 div2Index 中的位置，找不到时为 -1。 */
    public static int getTrueTripIndex(IFormView view) {
        // The parent is the bill view; the trip page itself does not hold the div2Index cache.
        IFormView parent = view.getParentViewNoPlugin();
        String elementId = view.getFormShowParameter().getCustomParam("elementId");
        String json = parent == null ? null : parent.getPageCache().get("div2Index");
        // No parent, or a cache not yet written, gives -1, the same as an unknown elementId.
        if (json == null || json.isEmpty()) {
            return -1;
        }
        List<String> div2Index = JSON.parseArray(json, String.class);
        // Example: with div2Index ["a","b","c"] and elementId "b" this gives 1; an elementId
        // missing from the list gives -1.
        return div2Index.indexOf(elementId);
    }

    /** 差旅订单标签 lbl_ordercount：单据已选差旅订单的个数。 */
    public static void refreshOrderLabel(IFormView view, IDataModel model) {
        Label label = view.getControl("lbl_ordercount");
        if (label != null) {
            label.setText(String.valueOf(model.getEntryRowCount("orderentry")));
        }
    }

    /** 行程页的标题（行程卡片第 0 行）：第几个行程（tripnumlabelap）与行程天数（tripdaycountlabelap）。 */
    public static void setTripTitle(IFormView view) {
        CardEntry cardEntry = view.getControl("tripentry");
        IDataModel model = view.getModel();
        if (cardEntry == null || model.getEntryRowCount("tripentry") == 0) {
            return;
        }
        Map<String, Object> number = new HashMap<>(1);
        // Made 1-based for display; an unresolved page (-1) shows 0.
        number.put("text", getTrueTripIndex(view) + 1);
        Map<String, Object> days = new HashMap<>(1);
        Date startDate = (Date) model.getValue("startdate", 0);
        Date endDate = (Date) model.getValue("enddate", 0);
        // The day count is shown when at least one date is filled; otherwise the days map stays
        // empty and the label gets no text.
        if (startDate != null || endDate != null) {
            days.put("text", CommonServiceHelper.calcDays(startDate, endDate) + ResManager.loadKDString("天", "TripBoard_10", "fi-er-business"));
        }
        Map<String, Object> properties = new HashMap<>(2);
        properties.put("tripnumlabelap", number);
        properties.put("tripdaycountlabelap", days);
        cardEntry.setCustomProperties(cardEntry.getKey(), 0, properties);
    }

    /** 行程日期管控时，行程页的日期在相邻行程之间：开始不早于上一行程的结束，结束不晚于下一行程的开始。 */
    public static void setTripReimDateRangeByTripDateControl(DynamicObjectCollection trips, int tripIndex, DateTimeEdit startDate,
            DateTimeEdit endDate, Long companyId) {
        // An index outside the trip list sets no limits at all.
        if (tripIndex < 0 || tripIndex >= trips.size()) {
            return;
        }
        // The first trip has no lower bound, and the last trip (below) has no upper bound.
        if (tripIndex > 0) {
            Date previousEnd = trips.get(tripIndex - 1).getDate("enddate");
            startDate.setMinDate(previousEnd);
            endDate.setMinDate(previousEnd);
        }
        if (tripIndex < trips.size() - 1) {
            Date nextStart = trips.get(tripIndex + 1).getDate("startdate");
            // Example: for trip 1 of 3, both pickers lie between the end date of trip 0 and the
            // start date of trip 2.
            startDate.setMaxDate(nextStart);
            endDate.setMaxDate(nextStart);
        }
    }
}
