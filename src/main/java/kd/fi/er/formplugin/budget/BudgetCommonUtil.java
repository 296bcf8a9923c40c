/*
 * Shows budget figures on expense reimbursement, trip request and trip reimbursement forms. It
 * picks the fields that hold the data, clones the bill and trims it to the rows to check, calls
 * the queryBalance operation of BgControlService, and writes the formatted balance and a budget
 * summary back into entry fields or a header label. Page-cache flags stored here record whether
 * budget querying is on. isTripReimGrid and the company's trip budget display parameter decide
 * whether budget values sit on trip rows or on their nested detail rows. The whole-bill builder
 * matches each returned record to a row by entry sequence or by dimension values, while the
 * single-row and header builders first reduce the result to a small map.
 */
package kd.fi.er.formplugin.budget;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; every method takes the form view, model or page cache it acts on, so
 * callers supply the context on each call.
 */
public class BudgetCommonUtil {

    private static Log logger = LogFactory.getLog(BudgetCommonUtil.class);
    /**
     * Page-cache key for the budget-query flag; getIsQueryBudgetFlag treats only a
     * case-insensitive "true" as on, and setBudgetMsgIsVisible writes its argument under this same
     * key.
     */
    public static final String isQueryBudgetFlag = "isQueryBudgetFlag";
    /**
     * Page-cache key for the second query flag; setBudgetShow shows budget fields on trip rows
     * when either this flag or the one above reads true.
     */
    private static final String isQueryEASBudgetFlag = "isQueryEASBudgetFlag";
    /**
     * Page-cache key for a flag that getIsQueryEASBgByShare reads back as Boolean or raw text.
     */
    private static final String isQueryEASBgByShare = "isQueryEASBgByShare";
    private static final String isTripReqShowExpenseitemFlag = "isTripReqShowExpenseitemFlag";
    /**
     * Name of the ISC setting whose value is a semicolon-separated list of organization numbers,
     * read by getEASBgExcludeOrg.
     */
    private static final String EASBgExcludeOrgNumber = "QueryEASBgExcludeOrgNumber";

    public static final String ENABLE_QUERY_BUDGET_AND_SHOW_BUDGET = "enable_query_budget_and_show_budget";

    // 单据当前是否查询预算标示pagecache缓存
    private static final String isBudgetStatusFlag = "isBudgetStatusFlag";
    private static Boolean isAddRow;

    public static final String viewBudgetBtn = "viewbudget";
    // 是否查询预算
    public static final String isQueryBudgetField = "isquerybudget";
    // 编辑态预算可用余额
    public static final String budgetAmountField = "budgetamount";
    // 不启用预算的情况下的显示
    public static final String noBudgetControlStr = "";
    // 视图模式预算可用余额
    public static final String budgetAmountLabel = "lab_budgetbalance";
    // 报销单分录可用余额
    public static final String entryBudgetAmount = "entrybudgetamount";
    // 移动端预算可用余额展示
    public static final String budgetAmountFlex = "flex_budget";
    // 移动端标题
    public static final String budgetAmountMobTitle = "lab_bugettitle";
    // 预算信息显示视图态词汇
    public static final String budgetMsgField = "budgetmsg";
    // 新行程预算字段
    public static final String entryBudgetMsgField = "entrybudgetmsg";

    //是否显示预算面板字段
    public static final String BUDGETMSG_CONTROL = "budgetmsgcontrol";

    /**
     * Resolves the excluded organization numbers to ids: the setting is split on semicolons and
     * matched against bos_org by number, so "A;B" yields the ids of the orgs numbered A and B.
     * Returns null, not an empty set, when the setting is null or empty, so callers must test for
     * null; numbers that match no org are dropped without notice.
     */
    public static Set<Long> getEASBgExcludeOrg() {
        String excludeOrgNumber = IscHelper.getISCSettingValue(EASBgExcludeOrgNumber);
        if (excludeOrgNumber == null || excludeOrgNumber.isEmpty()) {
            return null;
        }
        DynamicObjectCollection excludeOrg = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("number", "in", excludeOrgNumber.split(";"))});
        return excludeOrg.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Localized no-budget-control text, the same resource the builders below write into amount
     * fields when no balance is found.
     */
    public static String getMsgNoBudgetControlStr() {
        return ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin");
    }

    /**
     * Chooses the amount field to write. Grid-style trip reimbursements always use
     * entrybudgetamount. Card trip reimbursements and international trip requests use budgetamount
     * only when the company display parameter is "0", otherwise entrybudgetamount. Every other
     * bill uses budgetamount. getBudgetField applies the same decision to the message field, so
     * the amount and the message always sit at the same level.
     */
    public static String getBudgetAmountField(IFormView view) {
        boolean isNewTrip = (ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())
                || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId()));
        String displyValue = getNewTripBudgetDisply(view);
        if (isTripReimGrid(view)) {
            return entryBudgetAmount;
        } else if (isNewTrip) {
            if ("0".equals(displyValue)) {
                return budgetAmountField;
            } else {
                return entryBudgetAmount;
            }
        } else {
            return budgetAmountField;
        }
    }

    /**
     * Stores the flag as the text "true" or "false"; getIsQueryBudgetFlag reads it back, and
     * setBudgetShow reads it through that getter.
     */
    @SdkDeprecated
    public static void setIsQueryBudgetFlag(IPageCache pageCache, boolean isQueryBudget) {
        pageCache.put(isQueryBudgetFlag, String.valueOf(isQueryBudget));
    }

    /**
     * Only a case-insensitive "true" counts; a missing, empty or any other value yields false.
     */
    @SdkDeprecated
    public static boolean getIsQueryBudgetFlag(IPageCache pageCache) {
        String flag = pageCache.get(isQueryBudgetFlag);
        if (StringUtils.isNotEmpty(flag) && "true".equalsIgnoreCase(flag))
            return true;
        return false;
    }

    @SdkDeprecated
    public static void setIsQueryEASBudgetFlag(IPageCache pageCache, boolean isQueryBudget) {
        pageCache.put(isQueryEASBudgetFlag, String.valueOf(isQueryBudget));
    }

    @SdkDeprecated
    public static boolean getIsQueryEASBudgetFlag(IPageCache pageCache) {
        String flag = pageCache.get(isQueryEASBudgetFlag);
        if (StringUtils.isNotEmpty(flag) && "true".equalsIgnoreCase(flag))
            return true;
        return false;
    }

    /**
     * Stores the share-query flag as "true" or "false" text for getIsQueryEASBgByShare.
     */
    public static void setIsQueryEASBgByShare(IPageCache pageCache, boolean flag) {
        pageCache.put(isQueryEASBgByShare, String.valueOf(flag));
    }

    /**
     * Returns a Boolean for "true" or "false" in any letter case, otherwise the raw cached string,
     * which is null when nothing was stored; callers must therefore handle Boolean, String and
     * null.
     */
    public static Object getIsQueryEASBgByShare(IPageCache pageCache) {
        String flag = pageCache.get(isQueryEASBgByShare);
        if (StringUtils.isNotEmpty(flag)) {
            if ("true".equalsIgnoreCase(flag)) {
                return true;
            } else if ("false".equalsIgnoreCase(flag)) {
                return false;
            }
        }
        return flag;
    }

    /**
     * Same storage rule as the other flags: the boolean is stored as text and only "true" reads
     * back as true.
     */
    @SdkDeprecated
    public static void setIsTripReqShowExpenseitemFlag(IPageCache pageCache, boolean isQueryBudget) {
        pageCache.put(isTripReqShowExpenseitemFlag, String.valueOf(isQueryBudget));
    }

    @SdkDeprecated
    public static boolean getIsTripReqShowExpenseitemFlag(IPageCache pageCache) {
        String flag = pageCache.get(isTripReqShowExpenseitemFlag);
        if (StringUtils.isNotEmpty(flag) && "true".equalsIgnoreCase(flag))
            return true;
        return false;
    }

    /**
     * Refreshes budget figures for every expense row of the bill in one service call. It marks the
     * bill as queried and collects rows either from the configured expense entry or, for trip
     * bills, from all detail rows under every trip row. When no row has an expense item, the
     * fields are cleared. Otherwise it clones the bill, drops rows without an item number, queries
     * the service and writes each row's formatted balance and summary from the first matching
     * record.
     */
    @SdkDeprecated
    public static void buildBudgetAmountField(IFormView view) {
        IDataModel model = view.getModel();
        // Captured before any setValue so the end of the method can undo the change flag that the
        // budget writes raise.
        boolean dataChange = model.getDataChanged();
        model.setValue(isQueryBudgetField, Boolean.valueOf(true));
        Boolean isHaveExpenseItem = Boolean.FALSE;
        Map<String, String> expenseSign = getExpenseSign(view);
        String expenseEntrySign = expenseSign.get("expenseEntrySign");
        String expenseItemSign = expenseSign.get("expenseItemSign");
        DynamicObjectCollection expenseEntryEntity = null;
        boolean isEntryEntity = false;
        // Mobile views of bills other than the two new-style trip types, and any bill whose
        // expense entry is not entryentity, read rows straight from that entry. Only desktop or
        // new-style trip bills using entryentity take the nested path below, where detail rows sit
        // under each trip row.
        if ((view instanceof IMobileView && !ErEntityTypeUtils.isTripReqBillInter(model.getDataEntityType().getName())
                && !ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName()))
                || !"entryentity".equalsIgnoreCase(expenseEntrySign)) {

            // A bill lacking the configured entry property is left with only the query flag set.
            if (!model.getDataEntity().containsProperty(expenseEntrySign)) {
                logger.info("buildBudgetAmountField expenseEntrySign不存在");
                return;
            } else {
                expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(expenseEntrySign);
            }
        } else {
            // Flattens the detail rows of every trip row into one collection so the expense-item
            // check below sees them all. With no trip rows the collection stays null and
            // isEntryEntity stays false, so the clearing call at the end writes nothing.
            DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
            if (tripEntry.size() > 0) {
                expenseEntryEntity = new DynamicObjectCollection();
                for (int i = 0; i < tripEntry.size(); i++) {
                    expenseEntryEntity
                            .addAll(tripEntry.get(i).getDynamicObjectCollection("entryentity"));
                }
                isEntryEntity = true;
            }
        }
        logger.info("expenseEntryEntity 判断开始");
        // 判断分录中是否录入了费用项目
        if (expenseEntryEntity != null && expenseEntryEntity.size() > 0) {
            for (int i = 0; i < expenseEntryEntity.size(); i++) {
                DynamicObject expenseEntity = expenseEntryEntity.get(i);
                DynamicObject expenseItem = expenseEntity.getDynamicObject(expenseItemSign);
                if (expenseItem != null) {
                    isHaveExpenseItem = Boolean.TRUE;
                    break;
                }
            }
        }
        if (isHaveExpenseItem) {
            DynamicObject billObj = model.getDataEntity(true);
            // The row removal and seq renumbering below are done on a clone of the bill rather
            // than on the model's own entity.
            DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
            DynamicObjectCollection newExpenseEntryEntity = new DynamicObjectCollection();
            if (isEntryEntity) {
                DynamicObjectCollection tripEntry = newBillObj.getDynamicObjectCollection("tripentry");
                if (tripEntry.size() > 0) {
                    for (int i = 0; i < tripEntry.size(); i++) {
                        DynamicObjectCollection entryentitycolls = tripEntry.get(i)
                                .getDynamicObjectCollection("entryentity");
                        // Gives every detail row a bill-wide key of trip index times 1000 plus its
                        // own seq. For example, the detail with seq 3 under trip row 2 becomes
                        // 2003. The matching loop rebuilds the same key from the model to find a
                        // row's record, so keys stay distinct only while a trip has fewer than
                        // 1000 details.
                        for (int j = 0; j < entryentitycolls.size(); j++) {
                            entryentitycolls.get(j).set("seq",
                                    i * 1000 + entryentitycolls.get(j).getInt("seq"));
                        }
                        newExpenseEntryEntity.addAll(entryentitycolls);
                    }
                }
            } else {
                newExpenseEntryEntity = newBillObj.getDynamicObjectCollection(expenseEntrySign);
            }
            // Drops rows whose expense item or item number is empty, so the service only receives
            // rows it can map to a budget.
            Iterator<DynamicObject> entrys = newExpenseEntryEntity.iterator();
            while (entrys.hasNext()) {
                DynamicObject entry = entrys.next();
                DynamicObject expenseItem = entry.getDynamicObject(expenseItemSign);
                if (expenseItem == null || expenseItem.get("number") == null) {
                    entrys.remove();
                }
            }
            // 调用预算接口，获取预算信息
            String budgetData = queryBudgetAmount(newBillObj);
            // Counts rows from the uncloned collection, so the flat loops below address model rows
            // by their original index, including rows dropped from the query.
            int expenseEntrySize = expenseEntryEntity == null ? 0 : expenseEntryEntity.size();
            List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
            if (isEntryEntity) {
                if (budgetDataArray != null && budgetDataArray.size() > 0) {
                    // 接口调用失败，没有可用预算
                    if (budgetDataArray.get(0).get("success") != null
                            && !(Boolean) budgetDataArray.get(0).get("success")) {
                        setNewTripBudgetField(view, model, "", "-");
                        return;
                    }
                    // Walks trip rows, making each one current before counting its entryentity
                    // rows and restoring the previously current row afterwards.
                    for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
                        int entryRowCount = model.getEntryRowCount("tripentry");
                        int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
                        if (entryRowCount > 0 && i <= entryRowCount) {
                            model.setEntryCurrentRowIndex("tripentry", i);
                            int detailEntryRowCount = model.getEntryRowCount("entryentity");
                            for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                                DynamicObject expenseEntry = model
                                        .getEntryEntity("tripentry").get(i).getDynamicObjectCollection("entryentity")
                                        .get(detailIndex);
                                for (int j = 0; j < budgetDataArray.size(); j++) {
                                    JSONObject budgetDataJson = budgetDataArray.get(j);
                                    // 优先走到seq判定
                                    if (budgetDataJson.get("entrySeq") != null
                                            && budgetDataJson.get("entrySeq") instanceof Integer) {
                                        int entrySeq = budgetDataJson.getIntValue("entrySeq");
                                        int seq = i * 1000 + expenseEntry.getInt("seq");
                                        if (entrySeq != seq) {
                                            continue;
                                        }
                                    } else {
                                        // 按预算维度校验当前行是否匹配
                                        boolean continueFlag = verifyProp(model, i, detailIndex, budgetDataJson);
                                        if (continueFlag) {
                                            continue;
                                        }
                                    }
                                    // A matching record with a balance fixes the row's amount and
                                    // summary and ends the record loop, so the first matching
                                    // record wins.
                                    BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                                    if (budgetAmount != null) {
                                        DynamicObject currencyDyn;
                                        // The record's Currency object decides the display
                                        // currency, preferring its bgnumber and falling back to
                                        // number, loaded from enabled bd_currency records; without
                                        // it the bill's currency field is used.
                                        if (budgetDataJson.get("Currency") != null) {
                                            JSONObject currency = (JSONObject) budgetDataJson.get("Currency");
                                            String currencyNumber = currency.getString("bgnumber");
                                            if (StringUtils.isEmpty(currencyNumber)) {
                                                currencyNumber = currency.getString("number");
                                            }
                                            currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                                                    new QFilter[]{new QFilter("number", "=", currencyNumber),
                                                            new QFilter("enable", "=", "1")});
                                        } else {
                                            currencyDyn = (DynamicObject) model.getValue("currency");
                                        }
                                        // Formats with the current user's money settings; the user
                                        // id from the request context must parse as a long.
                                        String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, budgetAmount);
                                        model.setValue(getBudgetAmountField(view), budgetCurAmount, detailIndex, i);
                                        String budgeMsgText = structureBudgetMsg(budgetDataJson, model);
                                        model.setValue(getBudgetField(view), budgeMsgText, detailIndex, i);
                                        break;
                                    } else {
                                        // A matching record without a balance replaces an already
                                        // filled amount with the no-budget-control text, and
                                        // scanning continues with later records.
                                        if (expenseEntry.get(getBudgetAmountField(view)) != null && !StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                                            model.setValue(getBudgetAmountField(view),
                                                    ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"),
                                                    detailIndex, i);
                                        }
                                    }
                                }
                                // Any row still blank after all records is marked as having no
                                // budget control, so an unmatched row never stays empty.
                                if (expenseEntry.get(getBudgetAmountField(view)) == null || StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                                    model.setValue(getBudgetAmountField(view),
                                            ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"),
                                            detailIndex, i);
                                }
                            }
                            // Restores the trip row that was current before this iteration, so the
                            // user's selection is unchanged.
                            model.setEntryCurrentRowIndex("tripentry", currentTripIndex);
                        }
                    }
                } else {
                    // A null or empty result marks every detail row as not budget-controlled, with
                    // "-" as summary.
                    setNewTripBudgetField(view, model,
                            ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), "-");
                }
            } else {
                if (budgetDataArray != null && budgetDataArray.size() > 0) {
                    // 接口调用失败，没有可用预算
                    if (budgetDataArray.get(0).get("success") != null
                            && !(Boolean) budgetDataArray.get(0).get("success")) {
                        // Failure on the flat path blanks the amount and sets "-" on each row
                        // counted earlier, then returns.
                        for (int i = 0; i < expenseEntrySize; i++) {
                            model.setValue(getBudgetAmountField(view), "", i);
                            model.setValue(getBudgetField(view), "-", i);
                        }
                        return;
                    }
                    // Flat path: rows are matched by their own seq with no trip offset, or by
                    // verifyProp with no parent row; the remaining steps mirror the trip loop
                    // above.
                    for (int i = 0; i < expenseEntrySize; i++) {
                        DynamicObject expenseEntry = expenseEntryEntity.get(i);
                        for (int j = 0; j < budgetDataArray.size(); j++) {
                            JSONObject budgetDataJson = budgetDataArray.get(j);
                            // 优先走到seq判定
                            if (budgetDataJson.get("entrySeq") != null
                                    && budgetDataJson.get("entrySeq") instanceof Integer) {
                                int entrySeq = budgetDataJson.getIntValue("entrySeq");
                                int seq = expenseEntry.getInt("seq");
                                if (entrySeq != seq) {
                                    continue;
                                }
                            } else {
                                // 按预算维度校验当前行是否匹配
                                boolean continueFlag = verifyProp(model, i, budgetDataJson);
                                if (continueFlag) {
                                    continue;
                                }
                            }
                            BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                            if (budgetAmount != null) {
                                DynamicObject currencyDyn;
                                if (budgetDataJson.get("Currency") != null) {
                                    JSONObject currency = (JSONObject) budgetDataJson.get("Currency");
                                    String currencyNumber = currency.getString("bgnumber");
                                    if (StringUtils.isEmpty(currencyNumber)) {
                                        currencyNumber = currency.getString("number");
                                    }
                                    currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                                            new QFilter[]{new QFilter("number", "=", currencyNumber),
                                                    new QFilter("enable", "=", "1")});
                                } else {
                                    currencyDyn = (DynamicObject) model.getValue("currency");
                                }
                                String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, budgetAmount);
                                model.setValue(getBudgetAmountField(view), budgetCurAmount, i);
                                String budgeMsgText = structureBudgetMsg(budgetDataJson, model);
                                model.setValue(getBudgetField(view), budgeMsgText, i);
                                break;
                            } else {
                                if (expenseEntry.get(getBudgetAmountField(view)) != null && !StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                                    model.setValue(getBudgetAmountField(view),
                                            ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
                                }
                            }

                        }
                        if (expenseEntry.get(getBudgetAmountField(view)) == null || StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                            model.setValue(getBudgetAmountField(view),
                                    ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
                        }
                    }
                } else {
                    // No records at all: only rows that have an expense item get the
                    // no-budget-control text and "-"; rows without one keep their values.
                    for (int i = 0; i < expenseEntrySize; i++) {
                        DynamicObject expenseEntry = expenseEntryEntity.get(i);
                        if (expenseEntry.get(expenseItemSign) != null) {
                            model.setValue(getBudgetAmountField(view),
                                    ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
                            model.setValue(getBudgetField(view), "-", i);
                        }
                    }
                }
            }
        } else {
            // 如果没有填写费用项目，则不查询预算，分录上预算展示为空
            logger.info("请除费用项目不存在的情况下的预算信息,分录长度" + (expenseEntryEntity == null ? 0 : expenseEntryEntity.size()));
            // With no expense item anywhere, both fields are blanked, using the trip-wide writer
            // when rows came from nested detail entries.
            clearBudget(view, model, expenseItemSign, expenseEntryEntity,
                    (expenseEntryEntity == null ? 0 : expenseEntryEntity.size()), isEntryEntity);
        }
        // Resets the change flag only when the form was clean before, so a form the user had
        // already edited keeps its dirty state.
        if (!dataChange)
            model.setDataChanged(dataChange);
    }

    /**
     * Flat-entry form of the dimension check; it passes -1 as parent index, the same value the
     * single-row overloads use for rows without a parent.
     */
    private static boolean verifyProp(IDataModel model, int index, JSONObject budgetDataJson) {
        return verifyProp(model, -1, index, budgetDataJson);
    }

    /**
     * Returns true when the record must be skipped for this row. Each value of the record that is
     * a JSON object is treated as a dimension. A row with an empty field fails unless the
     * dimension is flagged none. A base-data value must carry the same number, compared
     * case-insensitively. On a number mismatch, a filled budgetamount is overwritten with the
     * no-budget-control text before true is returned.
     */
    private static boolean verifyProp(IDataModel model, int parentIndex, int index, JSONObject budgetDataJson) {
        boolean continueFlag = false;
        Iterator<String> keys = budgetDataJson.keySet().iterator();
        // Field existence is checked against the cached metadata of the model's entity type, so
        // only dimensions mapped to fields of this bill take part.
        MainEntityType entity = EntityMetadataCache.getDataEntityType(model.getDataEntityType().getName());
        while (keys.hasNext()) {
            String key = keys.next();
            if (!(budgetDataJson.get(key) instanceof JSONObject)) {
                continue;
            }
            JSONObject dimensionObject = (JSONObject) budgetDataJson.get(key);
            String dimensionNumber = dimensionObject.getString("dimension.number");
            // 跳过期间、年度、版本维度
            String notContain = "Period,Year,Version";
            // Skips by a substring test on the comma-joined list, so Period, Year and Version
            // dimensions never take part; a dimension with no number is skipped as well.
            if (dimensionNumber == null || notContain.contains(dimensionNumber)) {
                continue;
            }
            String prop = dimensionObject.getString("dimension.prop");
            if (prop == null) {
                continue;
            }
            String propField;
            // Keeps only the last path segment; for example, prop "entry.costdept" becomes
            // "costdept", which is then looked up as a field of the bill.
            if (prop.contains(".")) {
                propField = prop.substring(prop.lastIndexOf('.') + 1, prop.length());
            } else {
                propField = prop;
            }
            if (entity.findProperty(propField) == null) {
                continue;
            }
            // A dimension marked none accepts an empty row value, so such a row still matches on
            // it.
            String noneProp = dimensionObject.getString("dimension.none");
            if (noneProp != null && Boolean.parseBoolean(noneProp)
                    && model.getValue(propField, index, parentIndex) == null) {
                continue;
            }
            if (model.getValue(propField, index, parentIndex) == null) {
                continueFlag = true;
                break;
            }
            // Values that are not base-data objects, such as text or numbers, are not compared and
            // count as matching.
            if (!(model.getValue(propField, index, parentIndex) instanceof DynamicObject)) {
                continue;
            }
            String propNumber = dimensionObject.getString("number");
            String modelPropNumber = ((DynamicObject) model.getValue(propField, index, parentIndex))
                    .getString("number");
            // A missing number on either side is treated as a mismatch too.
            if (propNumber == null || modelPropNumber == null || !propNumber.equalsIgnoreCase(modelPropNumber)) {
                if (model.getValue(budgetAmountField, index, parentIndex) != null
                        && !StringUtils.isBlank(model.getValue(budgetAmountField, index, parentIndex).toString())) {
                    model.setValue(budgetAmountField,
                            ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), index, parentIndex);
                }
                continueFlag = true;
                break;
            }
        }
        return continueFlag;
    }

    /**
     * Single-row refresh for a top-level entry; -1 is passed as the parent index.
     */
    @SdkDeprecated
    public static void buildBudgetAmountField(IFormView view, Integer rowIndex) {
        buildBudgetAmountField(view, rowIndex, -1);
    }

    /**
     * Refreshes the budget of one row: rowIndex is the row within its entry, and parantIndex is
     * the trip row for nested details or -1 for top-level rows. It builds a one-row clone with
     * genBgDynamicObject, queries through queryBudgetAmountMap and writes the formatted balance
     * and summary to that row. A row without an expense item gets an empty amount and "-".
     */
    public static void buildBudgetAmountField(IFormView view, Integer rowIndex, Integer parantIndex) {
        IDataModel model = view.getModel();
        // On mobile grid-style trip reimbursements, nothing is refreshed when the form's
        // showbudgetposition value is "0".
        if(view instanceof IMobileView && isTripReimGrid(view) && "0".equals(model.getValue("showbudgetposition"))) {
            return;
        }
        Map<String, String> expenseSign = getExpenseSign(view);
        String expenseItemSign = expenseSign.get("expenseItemSign");
        // 费用项目与分录层级不匹配时不查询
        if ((isNewTrip(view) || isTripReimGrid(view))
                && (expenseItemSign.equals("expenseitem") || expenseItemSign.equals("travelexpenseitem")) && parantIndex == -1) {
            return;
        }
        if ((expenseItemSign.equals("tripexpenseitem")) && parantIndex > -1) {
            return;
        }
        DynamicObject newBillObj = genBgDynamicObject(view, rowIndex, parantIndex);
        if (newBillObj == null) {
            model.setValue(getBudgetAmountField(view), "", rowIndex, parantIndex);
            model.setValue(getBudgetField(view), "-", rowIndex, parantIndex);
            return;
        }
        // 调用预算接口，获取预算信息
        Map budgetMap = queryBudgetAmountMap(view, newBillObj);
        logger.info("预算查询结果" + budgetMap);
        // With the message-only map the size is 1 and budgetAmount is null, so the row gets the
        // no-budget-control text and its summary is left as it was, since budgetMsg is absent.
        if (budgetMap != null && budgetMap.size() > 0) {
            if (budgetMap.get("budgetAmount") != null) {
                DynamicObject currencyDyn;
                // currency holds the record's Currency object; bgnumber is preferred over number,
                // as in the whole-bill refresh.
                if (budgetMap.get("currency") != null) {
                    JSONObject currency = (JSONObject) budgetMap.get("currency");
                    String currencyNumber = currency.getString("bgnumber");
                    if (StringUtils.isEmpty(currencyNumber)) {
                        currencyNumber = currency.getString("number");
                    }
                    currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                            new QFilter[]{new QFilter("number", "=", currencyNumber),
                                    new QFilter("enable", "=", "1")});
                } else {
                    currencyDyn = (DynamicObject) model.getValue("currency");
                }
                String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, (BigDecimal) budgetMap.get("budgetAmount"));
                model.setValue(getBudgetAmountField(view), budgetCurAmount, rowIndex, parantIndex);
            } else {
                model.setValue(getBudgetAmountField(view),
                        ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), rowIndex, parantIndex);
            }
            if (budgetMap.containsKey("budgetMsg")) {
                model.setValue(getBudgetField(view), budgetMap.get("budgetMsg"), rowIndex, parantIndex);
            }
        } else {
            // An empty map, which is what a failed call leaves, blanks the amount and shows "-".
            model.setValue(getBudgetAmountField(view), "", rowIndex, parantIndex);
            model.setValue(getBudgetField(view), "-", rowIndex, parantIndex);
        }
    }

    @SdkDeprecated
    public static DynamicObject genBgDynamicObject(IFormView view, Integer rowIndex) {
        return genBgDynamicObject(view, rowIndex, -1);
    }

    /**
     * Builds the bill payload for one row: the bill is cloned, the target entry is emptied, and a
     * single new row is filled from the model values at rowIndex and parantIndex. The row's seq is
     * rowIndex + 1, so row 0 becomes seq 1. Returns null when the row has no expense item or no
     * target entry is found, which callers show as an empty amount.
     */
    public static DynamicObject genBgDynamicObject(IFormView view, Integer rowIndex, Integer parantIndex) {
        IDataModel model = view.getModel();
        Map<String, String> expenseSign = getExpenseSign(view);
        String expenseEntrySign = expenseSign.get("expenseEntrySign");
        String expenseItemSign = expenseSign.get("expenseItemSign");
        // 没有填写费用项目的时候，查不到预算，这时候不应该显示"无预算控制"的字样
        DynamicObject expenseItem = (DynamicObject) model.getValue(expenseItemSign, rowIndex, parantIndex);
        if (expenseItem == null) {
            return null;
        }
        DynamicObject billObj = null;
        // The bill entity comes from this view for mobile card trip reimbursements and for desktop
        // bill views; any other view reads the bill from the page named as its parent.
        if (view instanceof IMobileView && ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
            billObj = view.getModel().getDataEntity(true);
        } else {
            if (!(view instanceof IMobileView) && view instanceof IBillView) {
                billObj = view.getModel().getDataEntity(true);
            } else {
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                billObj = parentView.getModel().getDataEntity(true);
            }
        }
        // 克隆单据数据，避免修改原数据
        DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
        DynamicObjectCollection rows = null;
        // 普通差旅报销单需要单独处理，其他的都统一处理
        if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
            DynamicObjectCollection tripEntry = newBillObj.getDynamicObjectCollection("tripentry");
            if (tripEntry.size() > 0) {
                rows = tripEntry.get(parantIndex).getDynamicObjectCollection("entryentity");
            }
        } else if (newBillObj.containsProperty(expenseEntrySign)) {
            rows = (DynamicObjectCollection) newBillObj.get(expenseEntrySign);
        } else {
            // Mobile card trip reimbursements without a top-level entry of that name read it from
            // the first trip row only.
            if (view instanceof IMobileView && ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
                DynamicObjectCollection tripentry = newBillObj.getDynamicObjectCollection("tripentry");
                if (tripentry != null && tripentry.size() > 0) {
                    rows = (DynamicObjectCollection) tripentry.get(0).get(expenseEntrySign);
                }
            }
        }
        // 只保留当前行生成一条分录
        if (rows == null || (rows.size() < 1 && isNewTrip(view))) {
            return null;
        }
        if (rows.size() > 0) {
            // Existing rows are cleared so the payload carries only the row being refreshed.
            rows.clear();
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        DataEntityPropertyCollection entryProps = rows.getDynamicObjectType().getProperties();
        // Copies values field by field. Header properties whose name also exists on the entry row
        // take the model value at the row position. An entry property named like the target entry
        // type has all its fields except seq copied.
        for (IDataEntityProperty property : model.getDataEntityType()
                .getProperties()) {
            String propertyName = property.getName();
            // 分录中存在同名属性时，取当前行的值
            if (entryProps.get(propertyName) != null) {
                row.set(propertyName, model.getValue(propertyName, rowIndex, parantIndex));
            }
            if (property instanceof EntryProp) {
                if (rows.getDynamicObjectType().getName().equalsIgnoreCase(propertyName)) {
                    DataEntityPropertyCollection currentEntryProps = ((EntryProp) property).getItemType()
                            .getProperties();
                    for (IDataEntityProperty currentProperty : currentEntryProps) {
                        String currentPropertyName = currentProperty.getName();
                        if (entryProps.get(currentPropertyName) != null
                                && !currentPropertyName.equalsIgnoreCase("seq")) {
                            row.set(currentPropertyName, model.getValue(currentPropertyName, rowIndex, parantIndex));
                        }
                    }
                } else if ("entryentity".equalsIgnoreCase(expenseEntrySign)
                        && rows.getDynamicObjectType().getName().equalsIgnoreCase("entryentity")) {
                    DataEntityPropertyCollection entryentityProps = model.getDataEntityType()
                            .getAllEntities().get("entryentity").getProperties();
                    for (IDataEntityProperty entryentityProperty : entryentityProps) {
                        String entryentityPropertyName = entryentityProperty.getName();
                        if (entryProps.get(entryentityPropertyName) != null
                                && !entryentityPropertyName.equalsIgnoreCase("seq")) {
                            row.set(entryentityPropertyName,
                                    model.getValue(entryentityPropertyName, rowIndex, parantIndex));
                        }
                    }
                }
            }
        }
        // seq is set after the copies, which skipped it, so the service sees the row's one-based
        // position.
        row.set("seq", Integer.valueOf(rowIndex + 1));
        rows.add(row);
        // The new row is dropped again if its expense item did not copy across, which leaves an
        // empty entry in the returned bill rather than returning null.
        Iterator<DynamicObject> entrys = rows.iterator();
        while (entrys.hasNext()) {
            DynamicObject entry = entrys.next();
            DynamicObject newExpenseItem = entry.getDynamicObject(expenseItemSign);
            if (newExpenseItem == null) {
                entrys.remove();
            }
        }
        return newBillObj;
    }

    /**
     * Returns the entry, expense item and currency field names under the keys expenseEntrySign,
     * expenseItemSign and entryCurrency. Later checks overwrite earlier ones. The defaults are
     * expenseentryentity, expenseitem and entrycurrency. Trip bills and child pages of trip bills
     * switch to tripentry, tripexpenseitem and tripcurrency. Grid trip reimbursements switch to
     * entryentity and travelexpenseitem. New-style trip bills finally choose by the company
     * display parameter.
     */
    private static Map<String, String> getExpenseSign(IFormView view) {
        /*
         * 费用分录标志 如果是行程单/报销单借款单/报销单普通包含行程（按费用明细），费用分录： tripentry 费用项目：tripexpenseitem
         * 默认费用分录： expenseentryentity 费用项目：expenseitem
         */
        Map<String, String> expenseSign = new HashMap<>();
        String expenseEntrySign = "expenseentryentity";
        String expenseItemSign = "expenseitem";
        String entryCurrency = "entrycurrency";

        String entityId = view.getEntityId();
        // The parent view may be absent; pentityId is then null and only the view's own entity id
        // counts.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        String pentityId = parentView == null ? null : parentView.getEntityId();
        if ("er_tripentryedit".equals(entityId) || ErEntityTypeUtils.isTripReqBill(entityId)
                || ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReqBill(pentityId)
                || ErEntityTypeUtils.isTripReimburseBill(pentityId)) {
            expenseEntrySign = "tripentry";
            expenseItemSign = "tripexpenseitem";
            entryCurrency = "tripcurrency";
        }
        if (isTripReimGrid(view)) {
            expenseEntrySign = "entryentity";
            expenseItemSign = "travelexpenseitem";
            entryCurrency = "entrycurrency";
        }
        boolean isNewTrip = isNewTrip(view);
        String displyValue = getNewTripBudgetDisply(view);
        // 卡片式行程单和卡片式行程报销单
        if (isNewTrip) {
            if ("0".equals(displyValue)) {// 行程及费用
                expenseEntrySign = "tripentry";
                expenseItemSign = "tripexpenseitem";
                entryCurrency = "tripcurrency";
            } else {// 费用
                expenseEntrySign = "entryentity";
                expenseItemSign = "expenseitem";
                entryCurrency = "entrycurrency";
            }
        }
        expenseSign.put("expenseEntrySign", expenseEntrySign);
        expenseSign.put("expenseItemSign", expenseItemSign);
        expenseSign.put("entryCurrency", entryCurrency);
        return expenseSign;
    }

    /**
     * New-style trip bills are card-grid trip reimbursements and international trip requests, the
     * same test the two field-name getters apply inline.
     */
    private static Boolean isNewTrip(IFormView view) {
        String entityId = view.getEntityId();
        return (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)
                || ErEntityTypeUtils.isTripReqBillInter(entityId));
    }

    /**
     * Shows the budget for a header-level expense item in the lab_budgetbalance label rather than
     * in entry fields. The label is blanked first, so every early return leaves it empty: no
     * label, no headexpenseitem field, no item selected, or an empty result. The model's own bill
     * entity is sent, not a clone.
     */
    public static void buildBudgetAmountFieldByHead(IFormView view) {
        Label budgetAmountlabel = view.getControl(budgetAmountLabel);
        // 没有预算余额标签时不处理
        if (budgetAmountlabel == null)
            return;
        budgetAmountlabel.setText("");
        IDataModel model = view.getModel();
        // 单据没有单头费用项目字段时不处理
        if (model.getDataEntityType().getProperty("headexpenseitem") == null) {
            return;
        }
        DynamicObject expenseItem = (DynamicObject) model.getValue("headexpenseitem");
        if (expenseItem == null) {
            return;
        }
        DynamicObject newBillObj = model.getDataEntity(true);
        if (newBillObj == null) {
            return;
        }
        // 调用预算接口，获取预算信息
        Map budgetMap = queryBudgetAmountMap(view, newBillObj);
        if (budgetMap == null || budgetMap.size() <= 0) {
            return;
        }
        if (budgetMap.get("budgetAmount") != null) {
            DynamicObject currencyDyn;
            if (budgetMap.get("currency") != null) {
                JSONObject currency = (JSONObject) budgetMap.get("currency");
                // Only the currency number is used here, without the bgnumber preference of the
                // entry builders.
                String currencyNumber = currency.getString("number");
                currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                        new QFilter[]{new QFilter("number", "=", currencyNumber),
                                new QFilter("enable", "=", "1")});
            } else {
                currencyDyn = (DynamicObject) model.getValue("currency");
            }
            String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, (BigDecimal) budgetMap.get("budgetAmount"));
            // 如果没有控件"lab_bugettitle"，则在预算余额前添加"预算余额"
            if (view.getControl(budgetAmountMobTitle) == null) {
                budgetCurAmount = String.format(
                        ResManager.loadKDString("预算余额 %S", "BudgetCommonUtil_3", "fi-er-formplugin"), budgetCurAmount);
            }
            budgetAmountlabel.setText(budgetCurAmount);
        } else {
            String tips = ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin");
            if (view.getControl(budgetAmountMobTitle) == null) {
                tips = String.format(ResManager.loadKDString("预算余额 %S", "BudgetCommonUtil_3", "fi-er-formplugin"), tips);
            }
            budgetAmountlabel.setText(tips);
        }
    }

    /**
     * Reduces the service result to one map. Each record overwrites budgetAmount, budgetMsg and
     * currency, so the last record wins. A record with success false returns what was collected so
     * far, which for a failure result is an empty map. An empty or null result yields a map with
     * one localized message as key and null as value.
     */
    private static Map queryBudgetAmountMap(IFormView view, DynamicObject billObj) {
        String budgetData = queryBudgetAmount(billObj);
        List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
        Map budgetMap = new HashMap();
        if (budgetDataArray != null && budgetDataArray.size() > 0) {
            for (int i = 0; i < budgetDataArray.size(); i++) {
                JSONObject budgetDataJson = budgetDataArray.get(i);
                // 接口调用失败时返回空结果
                if (budgetDataJson.get("success") != null && !(Boolean) budgetDataJson.get("success")) {
                    return budgetMap;
                }
                BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                budgetMap.put("budgetAmount", budgetAmount);
                budgetMap.put("budgetMsg", structureBudgetMsg(budgetDataJson, view.getModel()));
                budgetMap.put("currency", budgetDataJson.get("Currency"));
            }
        } else {
            budgetMap.put(ResManager.loadKDString("当前未查到预算信息，请检查预算编制。", "BudgetCommonUtil_4", "fi-er-formplugin"),
                    null);
        }
        return budgetMap;
    }

    /**
     * Calls the queryBalance operation of BgControlService with the bill and returns its JSON
     * text; the serialized bill is logged only when datalog.level is debug.
     */
    private static String queryBudgetAmount(DynamicObject billObj) {
        String dataLogLevel = ErStdConfig.get("datalog.level");
        if (StringUtils.equalsIgnoreCase(dataLogLevel, "debug")) {
            logger.info("开始调用预算获取余额接口, 单据实体:" + SerializationUtils.toJsonString(billObj));
        }
        String budgetData = null;
        long start = System.currentTimeMillis();
        try {
            logger.info("queryBudgetAmount：调用开始");
            budgetData = (String) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService",
                    "queryBalance", (new Object[]{billObj}));
        } catch (UndeclaredThrowableException e) {
            if (e.getUndeclaredThrowable() instanceof InvocationTargetException) {
                budgetData = getErrorMessage(((InvocationTargetException) e.getUndeclaredThrowable()).getTargetException().getMessage());
            } else {
                budgetData = getErrorMessage(e.getUndeclaredThrowable().getMessage());
            }
            logger.error("调用预算获取余额接口queryBudgetAmount 失败:", e);
        } catch (Exception e) {
            // Any other exception also becomes the failure JSON, so callers see success false
            // instead of an exception.
            budgetData = getErrorMessage(e.getMessage());
            logger.error("调用预算获取余额接口queryBudgetAmount 失败:", e);
        }
        logger.info("queryBudgetAmount:结束调用预算获取余额接口, 耗时:{}", System.currentTimeMillis() - start);
        logger.info("queryBudgetAmount:结束调用预算获取余额接口, 预算余额数据:" + SerializationUtils.toJsonString(budgetData));
        return budgetData;
    }

    /**
     * Builds a one-element JSON array whose object has success false and a localized message
     * embedding the cause, the shape callers test on the first record.
     */
    private static String getErrorMessage(String message) {
        JSONArray errorArray = new JSONArray();
        JSONObject errorData = new JSONObject();
        errorData.put("success", Boolean.valueOf(false));
        errorData.put("message", String.format(
                ResManager.loadKDString("查询预算余额失败。%s", "BudgetCommonUtil_2", "fi-er-formplugin"), message));
        errorArray.add(errorData);
        return JSONObject.toJSONString(errorArray);
    }

    /**
     * 是否显示预算
     *
     * @param entityNumber 单据标识
     * @param orgUnitId    申请人公司组织id
     * @return 是否显示预算
     */
    public static boolean isShowBudget(String entityNumber, Long orgUnitId) {
        // Defaults to false; a failing call, including a null result unboxed into the boolean
        // inside the try, is logged and leaves it false.
        boolean isShowBudget = false;
        long start = System.currentTimeMillis();
        try {
            logger.info("isShowBudget:调用开始");
            isShowBudget = (Boolean) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService",
                    "isShowBalance", (new Object[]{entityNumber, orgUnitId}));
        } catch (Exception e) {
            logger.info("调用预算获取是否显示预算参数接口isShowBalance 失败:" + e.getMessage());
        }
        logger.info("isShowBudget：结束调用预算获取是否显示预算参数接口, 耗时:{}", System.currentTimeMillis() - start);
        logger.info(String.format("isShowBudget：结束调用预算获取是否显示预算参数接口, 单据类型:%1$s, 申请人公司组织id:%2$s, 参数值:%3$s", entityNumber, orgUnitId, isShowBudget));
        return isShowBudget;
    }

    /**
     * Builds the budget summary from four amounts, each formatted in the record's currency or
     * shown as "-" when absent. Budget, occupation and execute are labelled and separated by
     * spaces, and the balance sentence follows. When balance is missing the whole summary
     * collapses to "-", and when all four are missing the method returns the empty string. For
     * example, 1000, 200, 300 and 500 give three labelled amounts and then the balance sentence
     * with 500.
     */
    private static String structureBudgetMsg(JSONObject budgetDataJson, IDataModel model) {
        logger.info("预算接口返回JSON数据" + budgetDataJson);
        StringBuilder budgeMsgText = new StringBuilder();
        String resultMsg = "";
        BigDecimal budget = budgetDataJson.getBigDecimal("budget");
        BigDecimal occupation = budgetDataJson.getBigDecimal("occupation");
        BigDecimal execute = budgetDataJson.getBigDecimal("execute");
        BigDecimal balance = budgetDataJson.getBigDecimal("balance");
        if (Objects.isNull(budget) && Objects.isNull(occupation) && Objects.isNull(execute) && Objects.isNull(balance)) {
            budgeMsgText.append("-");
        } else {
            DynamicObject currencyDyn;
            // Reads the record's Currency key without the bgnumber preference; without it the
            // bill's currency field is used.
            if (budgetDataJson.get("Currency") != null) {
                JSONObject currency = (JSONObject) budgetDataJson.get("Currency");
                String currencyNumber = currency.getString("number");
                currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                        new QFilter[]{new QFilter("number", "=", currencyNumber),
                                new QFilter("enable", "=", "1")});
            } else {
                currencyDyn = (DynamicObject) model.getValue("currency");
            }
            String budgetText = "-";
            if (budget != null) {
                budgetText = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, budget);
            }
            budgeMsgText.append(ResManager.loadKDString("预算数:", "BudgetCommonUtil_5", "fi-er-formplugin")).append(budgetText)
                    .append(" ");

            String occupationText = "-";
            if (occupation != null) {
                occupationText = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, occupation);
            }
            budgeMsgText.append(ResManager.loadKDString("占用数:", "BudgetCommonUtil_6", "fi-er-formplugin")).append(occupationText)
                    .append(" ");

            String executeText = "-";
            if (execute != null) {
                executeText = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, execute);
            }
            budgeMsgText.append(ResManager.loadKDString("执行数:", "BudgetCommonUtil_7", "fi-er-formplugin")).append(executeText).append(" ");

            String balanceText = "-";
            if (balance != null) {
                balanceText = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyDyn, balance);
            }
            String loadKDString = ResManager.loadKDString("可用预算余额：%1$s。", "BudgetCommonUtil_8", "fi-er-formplugin");
            budgeMsgText.append(String.format(loadKDString, balanceText));
            if (StringUtils.equals("-", balanceText)) {
                resultMsg = "-";
            } else {
                resultMsg = budgeMsgText.toString();
            }
        }
        return resultMsg;
    }

    /**
     * Message-field counterpart of getBudgetAmountField: entrybudgetmsg for grid trip
     * reimbursements and for new-style trip bills whose display parameter is not "0", budgetmsg
     * otherwise.
     */
    public static String getBudgetField(IFormView view) {
        boolean isNewTrip = (ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())
                || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId()));
        String displyValue = getNewTripBudgetDisply(view);
        if (isTripReimGrid(view)) {
            return entryBudgetMsgField;
        } else if (isNewTrip) {
            if ("0".equals(displyValue)) {
                return budgetMsgField;
            } else {
                return entryBudgetMsgField;
            }
        } else {
            return budgetMsgField;
        }
    }

    /**
     * Writes the given value under the budget-query flag key, so getIsQueryBudgetFlag afterwards
     * reads true only if the value is "true".
     */
    public static void setBudgetMsgIsVisible(IPageCache pageCache, String budgeMsgValue) {
        pageCache.put(isQueryBudgetFlag, budgeMsgValue);
    }

    /**
     * Writes the same amount and message to every detail row under every trip row. It makes each
     * trip row current to count its details and restores the previous current row afterwards, as
     * the whole-bill refresh does.
     */
    public static void setNewTripBudgetField(IFormView view, IDataModel model, String budgetAmountValue,
                                             String budgetMsgValue) {
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            int entryRowCount = model.getEntryRowCount("tripentry");
            int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
            if (entryRowCount > 0 && i <= entryRowCount) {
                model.setEntryCurrentRowIndex("tripentry", i);
                int detailEntryRowCount = model.getEntryRowCount("entryentity");
                for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                    model.setValue(getBudgetAmountField(view), budgetAmountValue, detailIndex, i);
                    model.setValue(getBudgetField(view), budgetMsgValue, detailIndex, i);
                }
                model.setEntryCurrentRowIndex("tripentry", currentTripIndex);
            }
        }
    }

    /**
     * Blanks both budget fields. For trip-path bills this covers all nested details; otherwise it
     * covers the first expenseEntrySize top-level rows, so a size of zero writes nothing.
     */
    private static void clearBudget(IFormView view, IDataModel model, String expenseItemSign,
                                    DynamicObjectCollection expenseEntryEntity, int expenseEntrySize, Boolean isEntryEntity) {
        if (isEntryEntity) {
            setNewTripBudgetField(view, model, "", "");
        } else {
            for (int i = 0; i < expenseEntrySize; i++) {
                model.setValue(getBudgetAmountField(view), "", i);
                model.setValue(getBudgetField(view), "", i);
            }
        }
    }

    /**
     * Toggles the amount and message fields on the view: "0" shows the amount and hides the
     * message, "1" does the opposite, and any other value, including null or empty, changes
     * nothing.
     */
    @SdkDeprecated
    public static void setBudgeInfoVisible(String budgeMsgValue, IFormView view) {
        if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "0".equals(budgeMsgValue)) { // 0 可用预算余额
            view.setVisible(true, new String[]{budgetAmountField});
            view.setVisible(false, new String[]{budgetMsgField});
        } else if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "1".equals(budgeMsgValue)) { // 1预算面板
            view.setVisible(true, new String[]{budgetMsgField});
            view.setVisible(false, new String[]{budgetAmountField});
        }
    }

    /**
     * True when the bill has a billkind property whose value is "1"; bills without the property
     * count as false. The result is obtained through ActionLocalCache under a fixed key that does
     * not include the view, so repeated calls can be answered from that cache.
     */
    public static boolean isTripReimGrid(IFormView view) {
        return (boolean) ActionLocalCache.get().get("BudgetCommonUtil.isTripReimGrid", "isTripReimGrid",
                () -> {
                    DynamicObject dataEntity = view.getModel().getDataEntity();
                    if (!dataEntity.containsProperty("billkind")) {
                        return false;
                    }
                    String reimburseShowType = dataEntity.getString("billkind");
                    if ("1".equals(reimburseShowType))
                        return true;
                    else
                        return false;
                });
    }

    /**
     * Reads the trip budget display parameter for the bill's company, falling back to the current
     * organization when no company is selected. Per getExpenseSign, "0" places budget values on
     * trip rows and other values on detail rows.
     */
    public static String getNewTripBudgetDisply(IFormView view) {
        Long companyId = null;
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        if (companyId == null) {// 未选择公司时取当前组织
            companyId = RequestContext.get().getOrgId();
        }
        return SystemParamterUtil.getNewTripBudgetDisply(companyId);
    }

    /**
     * 校验卡片式预算面板显示
     *
     * @param view
     */
    public static void setBudgetShow(IFormView view, IPageCache pageCache) {
        // Sets, per trip row, the visibility of the amount and message fields. Both stay hidden
        // unless a query flag is set and the display parameter is "0". The company's
        // budgeMsgControl parameter then picks the amount for "0" or the message for "1"; any
        // other value leaves visibility unchanged. Without a tripentry card entry nothing happens.
        CardEntry tripCardEntry = (CardEntry) view.getControl("tripentry");
        if (tripCardEntry != null) {
            for (int i = 0; i < view.getModel().getEntryRowCount("tripentry"); i++) {
                if (getIsQueryBudgetFlag(pageCache) || getIsQueryEASBudgetFlag(pageCache)) {
                    String budgeMsgValue = (String) ErCommonUtils.getEMParameter(
                            ErCommonUtils.getPk(view.getModel().getValue("company")), "budgeMsgControl");
                    String displyValue = getNewTripBudgetDisply(view);
                    if ("0".equals(displyValue)) {
                        if ("0".equals(budgeMsgValue)) {// 0 可用预算余额
                            tripCardEntry.setChildVisible(true, i, new String[]{budgetAmountField});
                            tripCardEntry.setChildVisible(false, i, new String[]{budgetMsgField});
                        } else if ("1".equals(budgeMsgValue)) {// 1预算面板
                            tripCardEntry.setChildVisible(false, i, new String[]{budgetAmountField});
                            tripCardEntry.setChildVisible(true, i, new String[]{budgetMsgField});
                        }
                    } else {
                        tripCardEntry.setChildVisible(false, i, new String[]{budgetAmountField});
                        tripCardEntry.setChildVisible(false, i, new String[]{budgetMsgField});
                    }
                } else {
                    tripCardEntry.setChildVisible(false, i, new String[]{budgetAmountField});
                    tripCardEntry.setChildVisible(false, i, new String[]{budgetMsgField});
                }
            }
        }
    }

    /**
     * 预算面板是否显示
     *
     * @param view
     */
    public static void setThirdPageBudgetShow(IFormView view) {
        // Controls budget columns on a nested detail page, where the bill type checked by
        // isShowBudget is that of the grandparent view. Without that view, or without a company,
        // nothing changes.
        String budgeMsgValue;
        IDataModel model = view.getModel();
        // Walks two levels up to reach the bill whose type decides whether budgets are shown.
        IFormView pview = view.getParentViewNoPlugin();
        if (pview != null) {
            pview = pview.getParentViewNoPlugin();
        }
        if (pview == null) {
            return;
        }
        // 将预算面板和可用预算余额放在申请单据行程分录下
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (companyId == null || companyId == 0L) {
            return;
        }
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(pview.getEntityId(), companyId);
        String tripbudgetdisplay = SystemParamterUtil.getNewTripBudgetDisply(companyId);
        budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");
        // Detail columns are shown only when the service allows budgets, the display parameter is
        // "1", and budgeMsgControl picks "0" for the amount or "1" for the message, so at most one
        // of the two flags is true.
        boolean showEntryBudgetAmount = (isShowBudget && "1".equals(tripbudgetdisplay) && "0".equals(budgeMsgValue));
        boolean showEntryBudgetMsg = (isShowBudget && "1".equals(tripbudgetdisplay) && "1".equals(budgeMsgValue));
        Control entryentity = view.getControl("entryentity");
        // An embedded sub-entry grid gets a column property: the integer 63 when shown, otherwise
        // the boolean false. Any other control is cast to CardEntry, and the children of its row 0
        // are toggled.
        if (entryentity instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid subEntryGrid = (EmbedSubEntryGrid) entryentity;
            subEntryGrid.setColumnProperty(BudgetCommonUtil.entryBudgetAmount, "vi",
                    showEntryBudgetAmount ? Integer.valueOf(63) : showEntryBudgetAmount);
            subEntryGrid.setColumnProperty(BudgetCommonUtil.entryBudgetMsgField, "vi",
                    showEntryBudgetMsg ? Integer.valueOf(63) : showEntryBudgetMsg);
        } else {
            CardEntry cardEntry = (CardEntry) entryentity;
            cardEntry.setChildVisible(showEntryBudgetAmount, 0, new String[]{BudgetCommonUtil.entryBudgetAmount});
            cardEntry.setChildVisible(showEntryBudgetMsg, 0, new String[]{BudgetCommonUtil.entryBudgetMsgField});
        }
    }
}
