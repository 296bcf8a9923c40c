package kd.fi.er.business.businessutil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请与报销公共方法
 */
public class TripReqAndReimburseUtil {

    /**
     * The full address of a travel item icon on the current site: a path relative to the site is
     * joined to the context path with exactly one slash between them; a full http(s) address is
     * kept as it is.
     */
    public static String getTripItemIcon(String clientFullContextPath, String iconPath) {
        if (StringUtils.startsWithAny(iconPath, "http://", "https://")) {
            return iconPath;
        }
        return StringUtils.removeEnd(clientFullContextPath, "/") + "/" + StringUtils.removeStart(iconPath, "/");
    }

    /** 行程按开始日期排序（没有开始日期的在后，同日的保持原顺序），序号重排。 */
    public static void sortTripentry(IFormView view) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        List<DynamicObject> sorted = new ArrayList<>(trips);
        sorted.sort(Comparator.comparing((DynamicObject trip) -> trip.getDate("startdate"), Comparator.nullsLast(Comparator.<Date>naturalOrder())));
        trips.clear();
        for (DynamicObject trip : sorted) {
            trips.add(trip);
            trip.set("seq", trips.size());
        }
        view.updateView("tripentry");
    }
}
