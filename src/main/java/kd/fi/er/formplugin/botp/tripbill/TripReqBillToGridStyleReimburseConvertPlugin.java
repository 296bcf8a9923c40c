/*
 * Converts trip request bills into a grid-style travel reimbursement. The target's trip entry is
 * collapsed to one row, and its expense entries are filled in three passes: rows built from the
 * source trip rows, default trip expense items (only on push), and order entries built from orders
 * not yet reimbursed. After that, seq is renumbered. tripExpenseItemSet is shared by the first two
 * passes so a default item is never added twice. The "writeOffEntryId" array in targetBillIdMap
 * links the new entries to rows of writeofftriprelate. genOrderEntrys runs last, then marks
 * multi-currency and recomputes the head amounts.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Expects every source row to belong to a source bill of getSrcMainType. It also expects the rows
 * of one bill to arrive consecutively, in the order of that bill's tripentry, because the row walk
 * below pairs them by position.
 */
public class TripReqBillToGridStyleReimburseConvertPlugin extends AbstractTripBillToReimburseBotpPlugin {
    private static final Log logger = LogFactory.getLog(TripReqBillToGridStyleReimburseConvertPlugin.class);

    /**
     * 添加行程信息里面的原始单据字段
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // The base query fields are kept first, then the trip-row fields are added. They are read
        // back later through srcfldPro by key in initTargetEntryDataByOriBill and genOrderEntrys,
        // so each key used there has to be requested.
        super.afterBuildQueryParemeter(e);
        e.addSrcField("from");//出发地
        e.addSrcField("to");//目的地
        e.addSrcField("startdate");//开始时间
        e.addSrcField("enddate");//结束时间
        e.addSrcField("tripcurrency");//币种
        e.addSrcField("tripexchangerate");//汇率
        e.addSrcField("travelers");
        e.addSrcField("tripreimbursetype");
    }

    /**
     * Leaves the target with exactly one trip entry row and fills that row's entryentity from the
     * source rows, from the defaults and from orders. The order matters: source rows must come
     * before the defaults so their expense items are already in tripExpenseItemSet, and orders
     * must come before the renumbering.
     */
    protected void initDefaultTargetEntryData(DynamicObject targetBill, Map<String, DynamicProperty> srcfldPro,
        List<DynamicObject> convertSourceBillRows, Map<String, Object> targetBillIdMap) {
        // 由于只有一行汇总行，从目标单据取出行程明细行
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        DynamicObject targetTripEntry = null;
        // 此单据没有行片段时新增一行
        if (targetTripEntrys.size() < 1) {
            targetTripEntry = targetTripEntrys.addNew();
            targetTripEntry.set("seq", 1);
        }
        else {
            if (targetTripEntrys.size() > 1) {
                // 只保留第一行片段
                while (targetTripEntrys.size() > 1) {
                    // Rows are removed from the end, so the first row survives. For example, three
                    // rows become just index 0.
                    targetTripEntrys.remove(targetTripEntrys.size() - 1);
                }
            }
            targetTripEntry = targetTripEntrys.get(0);
        }
        // 记录重复费用
        Set<Object> tripExpenseItemSet = new HashSet<Object>();
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        // The bill must already carry a company and a currency. companyId drives every parameter
        // and expense-item lookup below.
        Long companyId = (Long)targetBill.getDynamicObject("company").getPkValue();
        Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));
        // 填充数据
        initTargetEntryDataByOriBill(targetBill, companyId, currencyId, entryentitys, srcfldPro, convertSourceBillRows,
            tripExpenseItemSet, targetBillIdMap);
        Object userId = targetBill.getDynamicObject("applier").getPkValue();
        // Default expense items are added only for the push operation. Other operation types get
        // just the source-row and order entries.
        if (StringUtils.equalsIgnoreCase(this.getOpType().name(), "push")) {
            String autoPush = this.getOption().getVariableValue("cosmicAutoPush", "false");
            if ("true".equals(autoPush)) {
                String reimScope =
                    this.getOption().getVariableValue("reimscope", "0");
                // The test reduces to reimScope being "0" or "1". With "2" or any other value, no
                // default items are added on an auto push. With "0" every default item is kept.
                if (!"2".equals(reimScope) && ("1".equals(reimScope) || "0".equals(reimScope))) {
                    // 查询出差费用，包含补贴、清单、单量
                    List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getDefaultTripExpenseItems(companyId);
                    // 补贴
                    if ("1".equals(reimScope)) {
                        // With reimScope "1", items whose attribute is "0" or "6" are dropped and
                        // the rest go on to the default pass.
                        tripExpenseItems =
                            tripExpenseItems.stream()
                                .filter(e -> !"0".equals(e.getString("attribute")) && !"6".equals(e.getString("attribute")))
                                .collect(Collectors.toList());
                    }

                    initTargetEntryDataByDefaultTripExp(targetBill, userId, companyId, currencyId, entryentitys,
                        tripExpenseItems, tripExpenseItemSet, targetBillIdMap);
                }

            }
            else {
                // 查询出差费用，包含补贴、清单、单量
                List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getDefaultTripExpenseItems(companyId);
                // Without the cosmicAutoPush option, every default item for the company is
                // offered, filtered only by tripExpenseItemSet.
                initTargetEntryDataByDefaultTripExp(targetBill, userId, companyId, currencyId, entryentitys,
                    tripExpenseItems, tripExpenseItemSet, targetBillIdMap);
            }
        }
        // 生成订单分录
        genOrderEntrys(targetBill, targetTripEntry, companyId, srcfldPro, convertSourceBillRows);
        // Read again because genOrderEntrys adds entries. Each pass numbers its own rows (the
        // default pass starts at the current size), so this loop makes seq run 1..n in collection
        // order.
        entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentitys.size(); i++) {
            entryentitys.get(i).set("seq", i + 1);
        }
    }

    /**
     * Walks convertSourceBillRows in order, one source trip row each. When the company parameter
     * needcarryvehicle is "1", it adds one expense entry per vehicle code in that row. When
     * write-off ids are supplied, it adds one writeofftriprelate row for each source row, and one
     * more for each further entry of that row, so that every entry is linked.
     */
    private void initTargetEntryDataByOriBill(DynamicObject targetBill, Long companyId, Long currencyId,
        DynamicObjectCollection entryentitys, Map<String, DynamicProperty> srcfldPro,
        List<DynamicObject> convertSourceBillRows, Set<Object> tripExpenseItemSet,
        Map<String, Object> targetBillIdMap) {
        // 判断是否配置其他费用抵消出差费用
        boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        // The offset flag on new entries can be true only when both the company parameter and the
        // taxpayer deduction check on the target bill hold.
        configOffset = configOffset && isOrgOffset;
        // 按交通工具查询出差费用项
        Map<String, DynamicObject> tripExpItemFromVehicle =
            getTripExpenseItemByVehicles(companyId, srcfldPro, convertSourceBillRows);

        DynamicObject sourceBillDynamicObject = null;
        // srcTripEntryIndex is the position inside the current source bill's tripentry, and
        // peekSize is how many of that bill's rows remain. For example, bill A with two trip rows
        // and bill B with one: i=0 loads A at index 0, i=1 uses index 1, and i=2 finds peekSize 0
        // and loads B at index 0.
        int srcTripEntryIndex = 0;
        int peekSize = 0;
        Integer entrySeq = 1;
        int writeOffEntryIndex = 0;
        // Holds the source-row ids already seen, so writeOffEntryIndex moves forward once per new
        // id.
        Set<Long> ids = new HashSet<Long>(1);
        Map<Object, DynamicObject> srcBillMap = getAllSrcBill(srcfldPro, convertSourceBillRows);
        // Collects the entries made for the current source row; cleared once the relate step below
        // has linked them.
        List<DynamicObject> entryListTemp = new ArrayList<DynamicObject>();
        String needCarryVehicle = (String)ErCommonUtils.getEMParameter(companyId, "needcarryvehicle");
        // A missing parameter or any value other than "1" means no expense entries come from the
        // source rows. Only the relate rows below are still written.
        boolean needCarry = needCarryVehicle != null && needCarryVehicle.equals("1");

        for (int i = 0; i < convertSourceBillRows.size(); i++) {
            // 把一行明细数据，转换为单独的每行行程信息中
            if (peekSize == 0) {
                // The row's bill id must be a key of srcBillMap, which getAllSrcBill loads once
                // for all rows.
                sourceBillDynamicObject =
                    srcBillMap.get(srcfldPro.get("id").getValue(convertSourceBillRows.get(i)));
                peekSize = sourceBillDynamicObject.getDynamicObjectCollection("tripentry").size();
                srcTripEntryIndex = 0;
            }
            // The i-keyed multi-select data for this row is taken from the source bill's tripentry
            // at srcTripEntryIndex, and the index is then advanced.
            peekSize--;
            // 获取多选基础资料字段数据，因为一次下推可以涉及多篇原始单据，保存到Map中缓存起来
            Map<String, DynamicObjectCollection> multFieldData =
                getSrcMulSelectFieldData(sourceBillDynamicObject, srcTripEntryIndex++, i);
            Object from = srcfldPro.get("from").getValue(convertSourceBillRows.get(i));
            Object to = srcfldPro.get("to").getValue(convertSourceBillRows.get(i));
            Date startDate =
                (Date)srcfldPro.get("startdate").getValue(convertSourceBillRows.get(i));
            Date endDate = (Date)srcfldPro.get("enddate").getValue(convertSourceBillRows.get(i));
            Object entryCurrency = srcfldPro.get("tripcurrency").getValue(convertSourceBillRows.get(i));
            Object entryExChangerate =
                srcfldPro.get("tripexchangerate").getValue(convertSourceBillRows.get(i));
            Object tripquotetype =
                srcfldPro.get("tripquotetype").getValue(convertSourceBillRows.get(i));

            if (needCarry) {
                // Vehicles are a comma-separated text. Blank pieces are dropped, so an empty value
                // adds no entry. A null value becomes the text "null", which is kept as one code.
                String vehicles = String.valueOf(srcfldPro.get("vehicles").getValue(convertSourceBillRows.get(i)));
                List<String> vehicleCodes =
                    Arrays.stream(vehicles.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
                for (int j = 0; j < vehicleCodes.size(); j++) {
                    String vehicle = vehicleCodes.get(j);

                    // 不管费用项有没有都新增费用项
                    DynamicObject tripexpenseItem = tripExpItemFromVehicle.get(String.valueOf(vehicle));
                    // 新增分录
                    DynamicObject entry = entryentitys.addNew();
                    // Remembered so the write-off step can assign the entry an id and point a
                    // relate row at it.
                    entryListTemp.add(entry);
                    // tripday is unboxed to int, so the source row must carry a value.
                    int tripDay =
                            (int)srcfldPro.get("tripday").getValue(convertSourceBillRows.get(i));

                    // Expense-item fields and the computed day count are set only when a trip
                    // expense item matched this vehicle code. The rest of the entry is filled
                    // either way.
                    if (tripexpenseItem != null) {
                        Object pic = tripexpenseItem.get("expenseitemicon");
                        BigDecimal calDaycount =
                                CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
                        // The day count comes from getLiveDaysByDate by default. Items whose
                        // attribute is "1" use getSubsidyDaysByDate with the company instead.
                        if (tripexpenseItem.getString("attribute").equals("1")) {
                            calDaycount =
                                    CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate, companyId);
                        }
                        // Recorded so the default pass does not add this item a second time.
                        tripExpenseItemSet.add(tripexpenseItem.getPkValue());
                        entry.set("expenseitem_id", tripexpenseItem.getPkValue());
                        entry.set("pic", pic);
                        entry.set("offset", configOffset && tripexpenseItem.getBoolean("isoffset"));
                        entry.set("taxrate", tripexpenseItem.get("taxrate"));
                        entry.set("caldaycount", calDaycount);
                    }

                    entry.set("exchangerate", entryExChangerate);
                    entry.set("entrycurrency_id", entryCurrency);
                    entry.set("detailquotetype", tripquotetype);
                    entry.set("isdefault", Boolean.TRUE);
                    entry.set("trip2startdate", startDate);
                    entry.set("trip2enddate", endDate);
                    entry.set("trip2from_id", ErCommonUtils.getPk(from));
                    entry.set("trip2to_id", ErCommonUtils.getPk(to));
                    IErTripStdService stdService = new ErTripStdServiceImp();
                    // The trip area is resolved from the destination city and the company. The
                    // area-use org from the bill is used only in genOrderEntrys.
                    DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), companyId);
                    entry.set("triparea", tripArea);
                    entry.set("daycount", tripDay);
                    // 新增字段费用来源
                    entry.set("itemfrom", ItemFrom.Manual.getValue());
                    // 出差业务类型
                    entry.set("settlementtype", "1");// 1手工录入
                    // 处理多币种
                    if (entryCurrency != null && ErCommonUtils.getPk(entryCurrency).compareTo(currencyId) != 0) {
                        // Set when the row currency differs from the bill header currency.
                        // genOrderEntrys later derives iscurrency on the head from the entry
                        // currencies.
                        entry.set("isMulticurrency", Boolean.TRUE);
                    }

                    // 转换多选基础资料
                    convertMulSelectField(multFieldData, i, "travelers",
                            "trip2travelers", entry);
                    // Both calls read keys built from i. getSrcMulSelectFieldData fills them only
                    // when the source bill has a trip row at that index.
                    convertMulSelectField(multFieldData, i, "mulwayto",
                            "trip2mulwayto", entry);

                    // entrySeq keeps counting across all source rows, from 1.
                    entry.set("seq", entrySeq++);
                }

            }
            // Without write-off entry ids, no relate rows are made for this source row.
            long[] writeOffEntryIdArray = (long[])targetBillIdMap.get("writeOffEntryId");
            if (writeOffEntryIdArray == null || writeOffEntryIdArray.length == 0) {
                continue;
            }
            DynamicObjectCollection writeOffTripRelate =
                targetBill.getDynamicObjectCollection("writeofftriprelate");
            // One relate row per source row, whether or not any expense entry was created for it,
            // and one more for each further entry of the row.
            DynamicObject relateRow = writeOffTripRelate.addNew();
            List<DynamicObject> relateRows = new ArrayList<DynamicObject>();
            relateRows.add(relateRow);
            if(needCarry){
                for (int j = 0;j<entryListTemp.size();j++){
                    DynamicObject entry = entryListTemp.get(j);
                    // Each entry of this source row gets a preset id once and a relate row of its
                    // own. setPushChanged marks the preset id as part of the push result.
                    if (j > 0) {
                        relateRow = writeOffTripRelate.addNew();
                        relateRows.add(relateRow);
                    }
                    entry.set("id", DBServiceHelper.genGlobalLongId());
                    entry.getDataEntityState().setPushChanged(true);
                    relateRow.set("expenseid", entry.getPkValue());
                }
                entryListTemp.clear();
            }
            if (!ids.contains(convertSourceBillRows.get(i).getLong("id"))) {
                // The first id keeps index 0, and each later unseen id adds one. For example, row
                // ids 11, 11, 12 map to indexes 0, 0, 1. The array needs at least as many elements
                // as there are distinct ids.
                writeOffEntryIndex = ids.isEmpty() ? writeOffEntryIndex : writeOffEntryIndex + 1;
                ids.add(convertSourceBillRows.get(i).getLong("id"));
            }

            for (DynamicObject row : relateRows) {
                row.set("id", DBServiceHelper.genGlobalLongId());
                row.set("writeoffentryid", writeOffEntryIdArray[writeOffEntryIndex]);
                row.getDataEntityState().setPushChanged(true);
            }
        }

    }

    /**
     * Loads each distinct source bill once, as a full object of the source main type. Null results
     * are dropped, and for a repeated pk the first bill is kept. An empty load gives an empty map.
     */
    private Map<Object, DynamicObject> getAllSrcBill(Map<String, DynamicProperty> srcfldPro,
        List<DynamicObject> convertSourceBillRows) {
        Object[] sourceBillIds = convertSourceBillRows.stream()
            .map(l -> srcfldPro.get("id").getValue(l)).distinct()
            .collect(Collectors.toList()).toArray();
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(sourceBillIds, this.getSrcMainType());
        Map<Object, DynamicObject> result;
        if (srcBills.length > 0) {
            result = Arrays.asList(srcBills).stream().filter(bill -> bill != null)
                .collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (a, b) -> a));
        }
        else {
            result = new HashMap<Object, DynamicObject>();
        }
        return result;

    }

    /**
     * Adds one entry per default expense item not yet used. The entry gets the header currency at
     * rate 1, quote type "0", the applier as its only traveler, and manual item source. When
     * write-off ids exist, every such entry links to the first one.
     */
    private void initTargetEntryDataByDefaultTripExp(DynamicObject targetBill, Object userId, Long companyId,
        Long currencyId, DynamicObjectCollection entryentitys, List<DynamicObject> tripExpenseItems,
        Set<Object> tripExpenseItemSet, Map<String, Object> targetBillIdMap) {
        // Numbering continues from the current entry count.
        Integer entrySeq = entryentitys.size();
        List<Object> mulTraversList = new ArrayList<Object>(1);
        mulTraversList.add(userId);
        // 判断是否配置其他费用抵消出差费用
        boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        configOffset = configOffset && isOrgOffset;
        DynamicObjectCollection writeOffTripRelate =
            targetBill.getDynamicObjectCollection("writeofftriprelate");
        for (DynamicObject tripexpenseItem : tripExpenseItems) {
            // Set.add returns false for a pk already added by the source-row pass or earlier in
            // this loop, so that item is skipped.
            if (!tripExpenseItemSet.add(tripexpenseItem.getPkValue())) {
                continue;
            }
            DynamicObject entry = entryentitys.addNew();
            entry.set("expenseitem_id", tripexpenseItem.getPkValue());
            entry.set("offset", configOffset && tripexpenseItem.getBoolean("isoffset"));
            entry.set("taxrate", tripexpenseItem.get("taxrate"));
            entry.set("entrycurrency_id", currencyId);
            entry.set("exchangerate", BigDecimal.valueOf(1L));
            entry.set("detailquotetype", "0");
            entry.set("seq", entrySeq++);
            entry.set("itemfrom", ItemFrom.Manual.getValue());
            // 出差业务类型
            entry.set("settlementtype", "1");//1手工录入

            initMulTravlersForDefaultEntry(entry, mulTraversList);
            // 补充核销明细
            long[] writeOffEntryIdArray = (long[])targetBillIdMap.get("writeOffEntryId");
            if (writeOffEntryIdArray == null || writeOffEntryIdArray.length == 0) {
                continue;
            }

            DynamicObject relateRow = writeOffTripRelate.addNew();
            relateRow.set("id", DBServiceHelper.genGlobalLongId());
            // 预先生成分录ID，用于关联核销明细
            entry.set("id", DBServiceHelper.genGlobalLongId());
            entry.getDataEntityState().setPushChanged(true);
            // Default entries always use the first write-off entry id, whatever the number of
            // source rows.
            relateRow.set("writeoffentryid", writeOffEntryIdArray[0]);
            relateRow.set("expenseid", entry.getPkValue());
            relateRow.getDataEntityState().setPushChanged(true);
        }
    }

    /**
     * Appends one row to trip2travelers for each pk, writing it to fbasedataid_id. Existing rows
     * are kept.
     */
    private void initMulTravlersForDefaultEntry(DynamicObject entry, List<Object> mulTraversList) {
        DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
        for (Object pkValue : mulTraversList) {
            DynamicObject tripTravler = tripTravlerColl.addNew();
            tripTravler.set("fbasedataid_id", pkValue);
        }
    }

    /**
     * Gathers the distinct non-blank vehicle codes of all source rows and resolves them in one
     * pass. It reads "vehicles" from every row, whether or not needcarryvehicle is on.
     */
    private  Map<String, DynamicObject> getTripExpenseItemByVehicles(Long companyId, Map<String, DynamicProperty> srcfldPro,
                                  List<DynamicObject> convertSourceBillRows) {
        List<String> vhList = new ArrayList<>();
        for (int i = 0; i < convertSourceBillRows.size(); i++) {

            String vehicles = String.valueOf(srcfldPro.get("vehicles").getValue(convertSourceBillRows.get(i)));
            List<String> vehicleCodes = Arrays.stream(vehicles.split(","))
                    .filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
            vhList.addAll(vehicleCodes);
        }
        vhList = vhList.stream().distinct().collect(Collectors.toList());
        return getTripExpenseItemByVehicles(companyId, vhList);
    }

    /**
     * Returns a map from vehicle code to trip expense item. Each code is looked up on its own and
     * the matched items are loaded in one query. If two codes resolve to the same item id, only
     * the code put last stays as a key.
     */
    private Map<String, DynamicObject> getTripExpenseItemByVehicles(Long companyId, List<String> vhList) {
        Map<String, DynamicObject> resultMap = new HashMap<>(vhList.size());

        if (vhList == null || vhList.isEmpty()) {
            return resultMap;
        }
        Map<Long, String> tripExpItemVhMap = new HashMap<>(vhList.size());
        for (String vh : vhList) {
            Long tripItemId = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vh);
            if (tripItemId != null) {
                tripExpItemVhMap.put(tripItemId, vh);
            }
        }

        // Only ids that some vehicle code resolved to are loaded. Codes without a match get no
        // entry in resultMap.
        QFilter qf = new QFilter("id", "in", tripExpItemVhMap.keySet());
        List<DynamicObject> tripExpenseItemList = CoreBaseBillServiceHelper.loadTripItems(new QFilter[]{qf});
        for (DynamicObject item : tripExpenseItemList) {
            Long pkValue = (Long) item.getPkValue();
            // The loaded item is filed back under the vehicle code it came from.
            resultMap.put(tripExpItemVhMap.get(pkValue), item);
        }
        return resultMap;
    }
    /**
     * 转换多选基础资料
     *
     * @Param multFieldData 数据
     * @Param convertRowIndex 转换行程明细的数据行
     * @Param srcMulFieldKey 源单多选字段标识
     * @Param tarMulFieldKey 目标单多选字段标识
     * @Param targetEntry 目标单据片段行（会对其修改）
     */
    private void convertMulSelectField(Map<String, DynamicObjectCollection> multFieldData, int convertRowIndex,
        String srcMulFieldKey, String tarMulFieldKey, DynamicObject targetEntry) {
        // The key is the source field key plus the row index, matching how
        // getSrcMulSelectFieldData stores it.
        DynamicObjectCollection srcFieldRows = multFieldData.get(srcMulFieldKey + convertRowIndex);
        DynamicObjectCollection tarFieldRows = targetEntry.getDynamicObjectCollection(tarMulFieldKey);
        // Existing target values are replaced, not merged.
        tarFieldRows.clear();
        MulBasedataProp srcFieldProp = (MulBasedataProp)this.getSrcMainType().findProperty(srcMulFieldKey);
        MulBasedataProp targetFieldProp = (MulBasedataProp)this.getTgtMainType().findProperty(tarMulFieldKey);
        for (DynamicObject srcRow : srcFieldRows) {
            DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
            // Only the referenced base-data id is copied, through the two properties' ref-id
            // metadata. Each target row is a new object of the target collection's item type.
            targetFieldProp.getRefIdProp().setValue(targetFieldRow, srcFieldProp.getRefIdProp().getValue(srcRow));
            tarFieldRows.add(targetFieldRow);
        }
    }

    /**
     * Picks the travelers and mulwayto collections of one source trip row and files them under
     * keys suffixed with convertDataRowIndex. If the row index is past the end of tripentry, it
     * returns an empty map.
     */
    private Map<String, DynamicObjectCollection> getSrcMulSelectFieldData(DynamicObject sourceBillObject,
        int srcTripEntryRowIndex, int convertDataRowIndex) {
        DynamicObjectCollection sourceBillTripentrys =
            sourceBillObject.getDynamicObjectCollection("tripentry");
        Map<String, DynamicObjectCollection> srcEntryRowResult = new HashMap<>();
        if (srcTripEntryRowIndex < sourceBillTripentrys.size()) {
            DynamicObject srcEntry = sourceBillTripentrys.get(srcTripEntryRowIndex);
            srcEntryRowResult.put("travelers" + convertDataRowIndex,
                srcEntry.getDynamicObjectCollection("travelers"));
            srcEntryRowResult.put("mulwayto" + convertDataRowIndex,
                srcEntry.getDynamicObjectCollection("mulwayto"));
        }
        return srcEntryRowResult;
    }

    /**
     * Builds order entries from orders not yet reimbursed that are tied to the source bills. It
     * then aligns their trip data with the matching source trip row and updates the head currency
     * flag and amounts. When no orders are found, it returns before the currency flag and the
     * amount update.
     */
    private void genOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Long companyId,
        Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows) {
        // 增加关联申请单条件
        List<Long> reqBillIds = new ArrayList<>(convertSourceBillRows.size());
        List<String> reqBillNos = new ArrayList<>(convertSourceBillRows.size());

        for (int i = 0; i < convertSourceBillRows.size(); i++) {
            Long reqbillId = (Long)srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
            String reqbillNo = (String)srcfldPro.get("billno").getValue(convertSourceBillRows.get(i));
            // Ids and bill numbers are collected per row, so a bill with several trip rows appears
            // several times.
            reqBillIds.add(reqbillId);
            reqBillNos.add(reqbillNo);
        }
        // 订单生成使用
        List<DynamicObject> notReimbursedOrderList =
            TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId);
        if (notReimbursedOrderList.isEmpty()) {
            return;
        }

        boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);
        // 携带旅客
        Set<Long> travelerIdSet = new HashSet<>(4);
        notReimbursedOrderList.stream().forEach(tripOrder -> {
            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
            // The traveler of each order is collected so initOrderEntrys receives every traveler
            // involved.
            travelerIdSet.add(sourcetravelerId);
        });
        TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, targetTripEntry, travelerIdSet,
            notReimbursedOrderList, isShowInvoiceEntry, null, null, null);
        // 将集合转换为map，便于按订单号查询
        Map<String, DynamicObject> waitHandleOrderMap =
            notReimbursedOrderList.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v));
        // Includes the entries added by the earlier passes, but only entries with an ordernum are
        // updated below.
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        String orgType = ErCommonUtils.getTripAreaOrgType();
        // The bill field that holds the area-use org is named by getTripAreaOrgType, and trip
        // areas below are resolved against that org.
        DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
        Object reimburseType = SystemParamterUtil.getTripReimburseType(companyId);
        for (DynamicObject entry : entryentitys) {
            String ordernum = entry.getString("ordernum");
            // 订单信息不为空时，刷新出差城市、出差标准城市、出差开始时间、出差结束时间
            if (StringUtils.isNotEmpty(ordernum)) {
                // 有多个订单号时，取第一个订单号
                ordernum = ordernum.split(",")[0];
                // With several order numbers, the first one is used, so "A1,A2" is looked up as
                // "A1".
                DynamicObject order = waitHandleOrderMap.get(ordernum);
                if (null == order) {
                    continue;
                }
                String tripId = order.getString("tripid");
                // Finds the source row whose tripentry.id, as text, equals the order's tripid.
                // Only the first match is applied.
                for (int i = 0, peekSize = convertSourceBillRows.size(); i < peekSize; i++) {
                    String sourcetripentryid = String.valueOf(srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i)));
                    if (!StringUtils.equals(tripId, sourcetripentryid)) {
                        continue;
                    }
                    Object from = srcfldPro.get("from").getValue(convertSourceBillRows.get(i));
                    Object to = srcfldPro.get("to").getValue(convertSourceBillRows.get(i));
                    Date startDate = (Date)srcfldPro.get("startdate").getValue(convertSourceBillRows.get(i));
                    Date endDate = (Date)srcfldPro.get("enddate").getValue(convertSourceBillRows.get(i));
                    int tripDay = (int)srcfldPro.get("tripday").getValue(convertSourceBillRows.get(i));
                    // Hotel entries keep the dates set by initOrderEntrys, and only vehicle
                    // entries also take the source from, to and area.
                    if(!"er_hotelbill".equals(entry.getString("orderformid"))){
                        entry.set("trip2startdate", startDate);
                        entry.set("trip2enddate", endDate);
                    }

                    if ("er_vehiclebill".equals(entry.getString("orderformid"))) {
                        entry.set("trip2from_id", ErCommonUtils.getPk(from));
                        entry.set("trip2to_id", ErCommonUtils.getPk(to));
                        IErTripStdService stdService = new ErTripStdServiceImp();
                        DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to),
                                ErCommonUtils.getPk(areaUseOrg));
                        entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                    }
                    entry.set("daycount", tripDay);
                    break;
                }
                //根据报销方式更新订单分录的费用明细
                if (reimburseType != null && "grid".equals(reimburseType.toString())) {
                    Map<String, String> paramMap = constructParamMap(order, entry);
                    paramMap.put("formId", "er_tripreimbill_grid");
                    //根据分录费用项的业务类型判断是否清空行程信息
                    Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                    if(expenseitemId != null){
                        // The expense item is loaded once per order entry that has one.
                        DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(expenseitemId, "er_tripexpenseitem");
                        String operationtype = expenseItem.getString("operationtype");
                        // When the item's operationtype text contains "7", the trip dates, cities
                        // and area are cleared and no order detail is applied.
                        if (operationtype.contains("7")) {
                            entry.set("trip2startdate", "");
                            entry.set("trip2enddate", "");
                            entry.set("trip2to_id", 0L);
                            entry.set("trip2from_id", 0L);
                            entry.set("triparea_id", 0L);
                            continue;
                        }
                    }
                    TripReimCreateOrderEntrysUtil.dealOrderBillDetailMsg(paramMap, entry);
                    IErTripStdService stdService = new ErTripStdServiceImp();
                    // The area is resolved from trip2to as it stands after dealOrderBillDetailMsg
                    // has processed the entry.
                    DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")),
                            ErCommonUtils.getPk(areaUseOrg));
                    entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                }
            }

        }
        // Starts from the header currency and adds each entry's non-zero currency. More than one
        // distinct id sets iscurrency. For example, header 1 with entries 1 and 7 gives {1, 7}, so
        // the flag is set.
        Set<Long> currencySet = new HashSet<>();
        Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));
        if (null != headCurrencyId) {
            currencySet.add(headCurrencyId);
        }
        DynamicObjectCollection entryentity = targetTripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            Long curryid;
            try {
                curryid = ErCommonUtils.getPk(entry.get("entrycurrency_id"));
            }catch (Exception e){
                // An entry whose currency cannot be read is logged and left out of the count.
                logger.info("TripReqBillToGridStyleReimburseConvertPlugin get entrycurrency error",e);
                continue;
            }
            if (null != curryid && 0 != curryid ){
                currencySet.add(curryid);
            }
        }
        if (currencySet.size() > 1){
            targetBill.set("iscurrency",Boolean.TRUE);
        }

        // Head amounts are recomputed last, after every entry has been added or changed.
        TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
    }



    /**
     * 构造携带查询条件的paramMap
     */
    private Map<String, String> constructParamMap(DynamicObject order, DynamicObject entry) {
        // Maps the order's fields into the keys used by dealOrderBillDetailMsg: orderFormId,
        // sourceCity, targetCity, startDate and endDate. Which order fields are read depends on
        // orderformid. The switch needs a non-null orderformid, and an unlisted type yields only
        // orderFormId.
        Map<String, String> paramMap = new HashMap<>(8);
        String orderformid = entry.getString("orderformid");
        paramMap.put("orderFormId", orderformid);
        switch (orderformid) {
            case "er_trainbill":
                paramMap.put("sourceCity",order.getString("departcity"));
                paramMap.put("targetCity",order.getString("arrivecity"));
                paramMap.put("startDate",order.getString("departtime"));
                paramMap.put("endDate",order.getString("arrivetime"));
                break;
            case "er_mealbill":
                paramMap.put("targetCity",order.getString("mealcityname"));
                paramMap.put("startDate",order.getString("mealtime"));
                // Meal orders have one time, so it is used for both start and end.
                paramMap.put("endDate",order.getString("mealtime"));
                break;
            case "er_planebill":
                paramMap.put("startDate",order.getString("takeofftime"));
                paramMap.put("endDate",order.getString("landingtime"));
                paramMap.put("sourceCity",order.getString("fromcityname"));
                paramMap.put("targetCity",order.getString("tocityname"));
                break;
            case "er_hotelbill":
                paramMap.put("targetCity",order.getString("cityname"));
                // Hotel dates keep characters 5 through 9 of the check-in and check-out text, so
                // the text must be at least ten characters long.
                paramMap.put("startDate",order.getString("checkindate").substring(5, 10));
                paramMap.put("endDate",order.getString("checkoutdate").substring(5, 10));
                break;
            case "er_vehiclebill":
                paramMap.put("startDate",order.getString("usetime"));
                paramMap.put("endDate",order.getString("usetime"));
                // Vehicle orders have one city and one time, so each fills both sides of the pair.
                paramMap.put("sourceCity",order.getString("cityname"));
                paramMap.put("targetCity",order.getString("cityname"));
                break;
        }
        return paramMap;
    }
}
