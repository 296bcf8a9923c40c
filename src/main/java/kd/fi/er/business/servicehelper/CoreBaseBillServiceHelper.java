package kd.fi.er.business.servicehelper;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据核心服务
 */
public class CoreBaseBillServiceHelper {

    /**
     * The accounting org of an org: the org itself when it is an accounting org (bos_org
     * "isaccounting"); with searchParents, else its nearest accounting ancestor. Null if none.
     */
    public static Long getAccountOrgId(Long orgId, Boolean searchParents) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null) {
            if (org.getBoolean("isaccounting")) {
                return org.getLong("id");
            }
            if (!Boolean.TRUE.equals(searchParents) || org.get("parent_id") == null) {
                return null;
            }
            org = BusinessDataServiceHelper.loadSingle(org.get("parent_id"), "bos_org");
        }
        return null;
    }

    /** The accounting org of an org: the org itself or its nearest accounting ancestor, or null. */
    public static Long getAccountOrgId(Long orgId) {
        return getAccountOrgId(orgId, Boolean.TRUE);
    }

    /** An extension that adjusts the data of a new bill before it is written into the model. */
    public interface INewBillDataExt {
        void extNewData(IFormView view, Map<String, Object> billMap);
    }

    /**
     * The header data of a new bill for the user: applier, org and cost department (the user's main
     * department; org as the org record), company (the department's company), cost company (the
     * department's accounting org), currency (their base currency), business date (today) and telephone.
     */
    public static Map<String, Object> createNewData(Long userId) {
        Map<String, Object> billMap = new HashMap<>();
        billMap.put("applier", userId);
        billMap.put("bizdate", new Date());
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            billMap.put("tel", user.getString("phone"));
        }
        long deptId = UserServiceHelper.getUserMainOrgId(userId);
        if (deptId != 0L) {
            Long companyId = initCompanyByDept(deptId);
            Long costCompanyId = getAccountOrgId(deptId, Boolean.TRUE);
            billMap.put("org", BusinessDataServiceHelper.loadSingle(deptId, "bos_org"));
            billMap.put("costdept", deptId);
            billMap.put("company", companyId);
            billMap.put("costcompany", costCompanyId);
            billMap.put("currency", BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId));
        }
        return billMap;
    }

    /** Runs the new-bill data extensions (extension point FI_ER_NEWBILLDATA); none registered, the map stays. */
    public static void extService(IFormView view, Map<String, Object> billMap) {
        PluginProxy.create(null, INewBillDataExt.class, "FI_ER_NEWBILLDATA", null).callReplace(ext -> {
            ext.extNewData(view, billMap);
            return null;
        });
    }

    /** Writes the map into the bill's fields as initial values (no change events). */
    public static void initObjByMap(IDataModel model, Map<String, Object> billMap) {
        model.beginInit();
        try {
            billMap.forEach((key, value) -> {
                if (model.getProperty(key) != null) {
                    model.setValue(key, value);
                }
            });
        } finally {
            model.endInit();
        }
    }

    /** Records the company's cost-center use mode on the bill (field costorgusemode). */
    public static void setBillCostOrgUseMode(IDataModel model) {
        if (model.getProperty("costorgusemode") != null) {
            model.setValue("costorgusemode", ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(model.getValue("company"))));
        }
    }

    /** Every expense row takes the header cost department and cost company. */
    public static void refreshEntryCostOrgByHeadCostOrg(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("expenseentryentity"); i++) {
            model.setValue("entrycostdept", model.getValue("costdept"), i);
            model.setValue("entrycostcompany", model.getValue("costcompany"), i);
        }
    }

    /** The pay company of a cost company: the org of its "paycompany" parameter, else itself. */
    public static DynamicObject getDefaultPayCompany(DynamicObject costCompany) {
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        Long payCompanyId = ErCommonUtils.getPk(ErCommonUtils.getEMParameter(costCompanyId, "paycompany"));
        return BusinessDataServiceHelper.loadSingle(payCompanyId != null ? payCompanyId : costCompanyId, "bos_org");
    }

    /** The company that a department belongs to, or null. */
    public static Long initCompanyByDept(Long deptId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * The cost company of a cost department: the current cost company when it is an accounting org
     * on the department's path up to the root, else the department's nearest accounting org.
     * Throws when there is none.
     */
    public static Long getAccountOrgId(CostDeptF7ChangePram pram) {
        Long deptId = ErCommonUtils.getPk(pram.getCostDept());
        Long currentId = ErCommonUtils.getPk(pram.getCostCompany());
        Long nearest = getAccountOrgId(deptId, pram.getSearchParents());
        if (currentId != null && nearest != null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(deptId, "bos_org");
            while (org != null) {
                if (currentId.equals(org.getLong("id")) && org.getBoolean("isaccounting")) {
                    return currentId;
                }
                org = org.get("parent_id") == null ? null : BusinessDataServiceHelper.loadSingle(org.get("parent_id"), "bos_org");
            }
        }
        if (nearest == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。",
                    "CoreBaseBillServiceHelper_2", "fi-er-business"));
        }
        return nearest;
    }

    /** The org that a cost department is compared under: the department within its own company, else the company. */
    public static Long getTheycompareid(Long companyId, Long deptId) {
        Long deptCompany = initCompanyByDept(deptId);
        return companyId != null && companyId.equals(deptCompany) ? deptId : companyId;
    }

    /**
     * Limits the payee F7 to enabled payee records of the applier and the other reimbursers, and
     * to shared records that name one of them as a user.
     */
    public static void setPayeeF7Filter(ListShowParameter parameter, DynamicObject applier, Collection<Long> reimburserIds) {
        List<Long> users = new ArrayList<>(reimburserIds);
        Long applierId = ErCommonUtils.getPk(applier);
        if (applierId != null) {
            users.add(applierId);
        }
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("payer", "in", users)
                .or(new QFilter("isshare", "=", Boolean.TRUE).and("userid.fbasedataid", "in", users)));
        parameter.getListFilterParameter().getQFilters().add(filter);
    }

    /** The reimbursers of the expense rows (field reimburser) when the bill has several reimbursers. */
    public static Collection<Long> getMultiReimburserIdCollection(IFormView view) {
        IDataModel model = view.getModel();
        List<Long> ids = new ArrayList<>();
        if (model.getProperty("ismultireimburser") == null || !Boolean.TRUE.equals(model.getValue("ismultireimburser"))
                || model.getProperty("reimburser") == null) {
            return ids;
        }
        for (DynamicObject row : model.getEntryEntity("expenseentryentity")) {
            Long id = ErCommonUtils.getPk(row.get("reimburser"));
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Adds an account row paying the applier's default payee record; returns its index. */
    public static int initDefaultAccountEntry(IDataModel model) {
        int row = model.createNewEntryRow("accountentry");
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        DynamicObject payee = applierId == null ? null : PayeeServiceHelper.getDefaultAccount(applierId);
        if (payee != null) {
            model.setValue("payer", payee.getPkValue(), row);
        }
        return row;
    }

    /**
     * The expected repayment date of a loan: the business date plus the company's loan period in
     * days (parameter "repaymentdays"); the date on the bill stays when either is unset.
     */
    public static Date computeRepaymentDate(IDataModel model) {
        Date bizDate = (Date) model.getValue("bizdate");
        Object days = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "repaymentdays");
        if (bizDate == null || days == null || days.toString().isEmpty()) {
            return (Date) model.getValue("repaymentdate");
        }
        return Date.from(bizDate.toInstant().plus(Long.parseLong(days.toString()), ChronoUnit.DAYS));
    }

    /** 公司可用的默认差旅费用项目（isdefault） */
    public static List<DynamicObject> getDefaultTripExpenseItems(Long companyId) {
        return loadTripItems(new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE),
            BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId)});
    }

    /** 按条件加载差旅费用项目 */
    public static List<DynamicObject> loadTripItems(QFilter[] filters) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("er_tripexpenseitem",
                "id,number,name,attribute,taxrate,isoffset,expenseitemicon,operationtype", filters)));
    }

    /**
     * 行程的交通工具（逗号分隔的编码）各加一行费用明细，费用项目为公司可用的、对应该交通工具的差旅费用项目；
     * 没有对应费用项目或行程中已有该费用项目的不加。
     */
    public static void mulTripVehicle(IDataModel model, String vehicles, int tripIndex) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        for (String vehicle : vehicles.split(",")) {
            Long itemId = vehicle.trim().isEmpty() ? null : TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle.trim());
            if (itemId != null) {
                addTripExpenseEntry(model, itemId, tripIndex);
            }
        }
    }

    /** 行程中还没有的默认差旅费用项目（isdefault，公司可用）各加一行费用明细。 */
    public static void addDefaultTripExpenseEntry(IDataModel model, int tripIndex) {
        for (DynamicObject item : getDefaultTripExpenseItems(ErCommonUtils.getPk(model.getValue("company")))) {
            addTripExpenseEntry(model, ErCommonUtils.getPk(item.getPkValue()), tripIndex);
        }
    }

    private static void addTripExpenseEntry(IDataModel model, Long itemId, int tripIndex) {
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
        if (trip.getDynamicObjectCollection("entryentity").stream().anyMatch(d -> itemId.equals(ErCommonUtils.getPk(d.get("expenseitem"))))) {
            return;
        }
        int current = model.getEntryCurrentRowIndex("tripentry");
        model.setEntryCurrentRowIndex("tripentry", tripIndex);
        try {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("expenseitem", itemId, row, tripIndex);
        } finally {
            model.setEntryCurrentRowIndex("tripentry", current);
        }
    }

    /** 费用明细序号 seq 按行序重排：allTrip 为所有行程，否则只排 tripIndex 行程。 */
    public static void refreshEntryRowSeq(IDataModel model, boolean allTrip, int tripIndex) {
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            if (allTrip || i == tripIndex) {
                DynamicObjectCollection details = model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity");
                for (int j = 0; j < details.size(); j++) {
                    details.get(j).set("seq", j + 1);
                }
            }
        }
    }

    /** 行程交通工具的显示名称 vehiclesname：各交通工具编码对应的公司可用差旅费用项目名称，以"、"连接。 */
    public static void setValueVhc(IDataModel model) {
        if (model.getProperty("vehiclesname") == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            String vehicles = (String) model.getValue("vehicles", i);
            List<String> names = new ArrayList<>();
            for (String vehicle : vehicles == null ? new String[0] : vehicles.split(",")) {
                Long itemId = vehicle.trim().isEmpty() ? null : TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle.trim());
                DynamicObject item = itemId == null ? null : BusinessDataServiceHelper.loadSingle(itemId, "er_tripexpenseitem");
                if (item != null) {
                    names.add(item.getString("name"));
                }
            }
            model.setValue("vehiclesname", String.join("、", names), i);
        }
    }

    /** 交通工具变化：行程中不再选的交通工具对应的、还没填金额的费用明细删除，新选的交通工具各加一行费用明细（同 mulTripVehicle）。 */
    public static void refreshVehicleRelateEntry(IDataModel model, String vehicles, int tripIndex) {
        List<String> chosen = vehicles == null ? new ArrayList<>() : Arrays.asList(vehicles.split(","));
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
        if (trip == null) {
            return;
        }
        DynamicObjectCollection details = trip.getDynamicObjectCollection("entryentity");
        List<Integer> rows = new ArrayList<>();
        for (int j = 0; j < details.size(); j++) {
            DynamicObject item = details.get(j).getDynamicObject("expenseitem");
            String vehicle = item == null ? null : item.getString("vehicle");
            if (vehicle != null && !vehicle.isEmpty() && !chosen.contains(vehicle) && details.get(j).getBigDecimal("orientryamount").signum() == 0) {
                rows.add(j);
            }
        }
        if (!rows.isEmpty()) {
            int current = model.getEntryCurrentRowIndex("tripentry");
            model.setEntryCurrentRowIndex("tripentry", tripIndex);
            model.deleteEntryRows("entryentity", rows.stream().mapToInt(Integer::intValue).toArray());
            model.setEntryCurrentRowIndex("tripentry", current);
        }
        if (vehicles != null) {
            mulTripVehicle(model, vehicles, tripIndex);
        }
    }

    /** 单据页面的状态随单据状态：暂存（A）、被打回（D）的可编辑，其它只能查看。 */
    public static void setFromStatus(AbstractFormPlugin plugin) {
        Object billStatus = plugin.getModel().getValue("billstatus");
        if (billStatus != null && !"A".equals(billStatus) && !"D".equals(billStatus)) {
            plugin.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /** 单据的子页面（如行程页）与所在单据页面同状态。 */
    public static void setSecondFormStatus(AbstractFormPlugin plugin) {
        IFormView parent = plugin.getView().getParentViewNoPlugin();
        if (parent != null) {
            plugin.getView().getFormShowParameter().setStatus(parent.getFormShowParameter().getStatus());
        }
    }

    /** 申请人变化：收款人不是新申请人的收款行，改为新申请人的默认收款信息（没有时清空收款人）。 */
    public static void changeAccountEntry(IDataModel model, Long applierId) {
        DynamicObject payee = applierId == null ? null : PayeeServiceHelper.getDefaultAccount(applierId);
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            DynamicObject payer = (DynamicObject) model.getValue("payer", i);
            if (payer == null || applierId == null || !applierId.equals(ErCommonUtils.getPk(payer.get("payer")))) {
                model.setValue("payer", payee == null ? null : payee.getPkValue(), i);
            }
        }
    }
}
