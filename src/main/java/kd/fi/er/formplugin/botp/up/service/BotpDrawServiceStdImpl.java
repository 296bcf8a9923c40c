/*
 * Pulls rows from a source bill type into the current bill through the platform draw conversion.
 * draw converts one source entity's selected rows against the current bill and records the result.
 * paint then appends every non-empty entry of the converted data to the current bill, renumbers
 * seq and refreshes that entry. getValidBills lists candidate source rows and skips those already
 * pulled in.
 */
package kd.fi.er.formplugin.botp.up.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.common.Recorder;

/**
 * 标准选单服务：按源单类型到当前单据类型的转换规则选单，转换出的分录行追加到当前单据。
 */
public class BotpDrawServiceStdImpl implements IBotpDrawService {

    private final IDataModel model;
    private final IFormView view;

    public BotpDrawServiceStdImpl(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    @Override
    public List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill, List<ConvertOperationResult> convertResults,
            Recorder<Pair<Boolean, DrawArgs>> existFail) {
        DrawArgs drawArgs = new DrawArgs();
        drawArgs.setSourceEntityNumber(bill.getKey());
        drawArgs.setTargetEntityNumber(view.getEntityId());
        // The selection is copied into a new list before it goes into the draw arguments.
        drawArgs.setSelectedRows(new ArrayList<>(bill.getValue()));
        drawArgs.setTargetData(model.getDataEntity(true));
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArgs);
        convertResults.add(result);
        // On failure the recorder gets (true, drawArgs). On success it is not touched, so an
        // earlier failure stays recorded.
        if (!result.isSuccess()) {
            existFail.setRecord(new Pair<>(Boolean.TRUE, drawArgs));
        }
        // The target objects are returned whether or not the draw succeeded.
        return result.getTargetDataObjects();
    }

    @Override
    public void paint(List<DynamicObject> dataEntitys) {
        DynamicObject bill = model.getDataEntity(true);
        for (DynamicObject dataEntity : dataEntitys) {
            for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
                // Only entry properties are merged, and header fields of the converted data are
                // not copied.
                if (!(property instanceof EntryProp)) {
                    continue;
                }
                String entryKey = property.getName();
                DynamicObjectCollection drawnRows = dataEntity.getDynamicObjectCollection(entryKey);
                if (drawnRows.isEmpty()) {
                    continue;
                }
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
                // A snapshot of the drawn rows is iterated while each row is added to the bill's
                // entry.
                for (DynamicObject row : new ArrayList<>(drawnRows)) {
                    rows.add(row);
                }
                // seq is renumbered over the whole entry, so two existing rows plus three drawn
                // ones read 1 to 5.
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
                view.updateView(entryKey);
            }
        }
    }

    /**
     * 可引入的单据行：按参数查询，去掉已引入的（单据ID -> 分录ID）行
     *
     * @param existPks 已引入的单据ID -> 分录ID
     * @param args     查询参数
     * @return 每行一个字段 -> 值的 Map
     */
    public Object getValidBills(Map<Long, List<Long>> existPks, ValidBillArg[] args) {
        List<Map<String, Object>> bills = new ArrayList<>();
        for (ValidBillArg arg : args) {
            for (DynamicObject row : QueryServiceHelper.query(arg.getEntityName(), arg.getSelectFields(), arg.getFilters())) {
                // Rows are matched by the billid and entryid aliases. A bill that is absent from
                // existPks keeps all its rows.
                List<Long> entryIds = existPks.get(row.getLong("billid"));
                if (entryIds != null && entryIds.contains(row.getLong("entryid"))) {
                    continue;
                }
                // Each kept row is copied into a new map of its raw values.
                bills.add(new HashMap<>(row.rawValues()));
            }
        }
        return bills;
    }
}
