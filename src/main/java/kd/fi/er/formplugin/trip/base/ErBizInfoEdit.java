/*
 * Form plugin for editing one trip service-provider record, identified throughout by its "number"
 * field. registerListener subscribes to toolbar clicks and adds supplier-specific F7 filters. The
 * bind and load handlers fill tenant and account fields, adjust a combo, and swap the stored
 * appsecurity for a mask. beforeItemClick validates toolbar actions, and itemClick dispatches
 * them: syncing users per selected org row, refreshing car regulations, opening related forms and
 * calling supplier interfaces. The apply-bill sync mode (syncapplybilltype) drives the
 * applybilltypeentity entry through propertyChanged, confirmCallBack and dealAllOrgApplyType.
 * Entry rows carry lastsyncstamp, which both blocks row deletion and seeds incremental user sync.
 */
package kd.fi.er.formplugin.trip.base;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripAuthLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCarRegulationInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripGetCompanyIdInvoke;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;

import org.apache.commons.lang.StringUtils;

/**
 * 商旅服务方编辑插件
 */
public class ErBizInfoEdit extends AbstractBasePlugIn {

	/**
	 * Placeholder shown instead of the real appsecurity. afterLoadData puts it in the field, and
	 * beforeDoOperation (save) and the syncuserbydept click swap the real value back whenever the
	 * field still equals it.
	 */
	private String appsecurityMask = "••••••";
	private static final Log logger = LogFactory.getLog(ErBizInfoEdit.class);

	/** 保存时需要检测申请单同步方式的服务商编码 */
	private static final List<String> needSyncApplyTypeServers;

	static {
		// Capacity is the count of Supplier constants, which is only an upper bound. Entries are
		// the getValue() codes, which beforeItemClick compares with the record's number.
		List<String> tmpList = Lists.newArrayListWithCapacity(Supplier.values().length);
		tmpList.add(Supplier.TONGCHENG.getValue());
		tmpList.add(Supplier.XIECHENG.getValue());
		tmpList.add(Supplier.ALI.getValue());
		tmpList.add(Supplier.CHAILVYIHAO.getValue());
		tmpList.add(Supplier.GAODE.getValue());
		tmpList.add(Supplier.DIDI.getValue());
		tmpList.add(Supplier.QICHENG.getValue());
		tmpList.add(Supplier.MEIYA.getValue());
		tmpList.add(Supplier.MEITUAN_NEW.getValue());
		tmpList.add(Supplier.FANJIA.getValue());
		tmpList.add(Supplier.ALIQIYEMA.getValue());
		// Read-only because this static list is shared by every plugin instance. Callers only test
		// membership.
		needSyncApplyTypeServers = Collections.unmodifiableList(tmpList);
	}

	/**
	 * The supplier number is read once here, so which F7 listeners get attached is fixed for the
	 * form's lifetime even if number changes later.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without these keys, beforeItemClick and itemClick would not receive clicks from these
		// toolbar items and containers.
		this.addItemClickListeners("viewcarregulation", "refreshcarregulation", "advcontoolbarap", "bar_save", "viewbusi", "registerinvite","qymcon");

		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		BasedataEdit orgEdit = this.getControl("org");
		String number = dataEntity.getString("number");
		if (orgEdit != null && Supplier.DIDI.getValue().equals(number)) {
			// Only for the DIDI number. The org picker gets orgFuncId "10" only when the
			// budget_center_id sync config is 3. An unset config defaults to 1, which leaves the
			// picker unchanged.
			orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
					if (3 == paramValue) {
						evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
					}

				}
			});
		}
		BasedataEdit accountEntity = this.getControl("accountentity");
		if (accountEntity != null && ((Supplier.XIECHENG.getValue()).equals(number) || Supplier.TRIPBIZ.getValue().equals(number) || Supplier.CHENGXI.getValue().equals(number))) {
			// For the XIECHENG, TRIPBIZ and CHENGXI numbers, accountuphold is read each time the
			// picker opens, not at registration. Only the value "company" narrows the account
			// picker, to orgFuncId "01" and patterntype 1 or 2.
			accountEntity.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				String param = dataEntity.getString("accountuphold");
				if (StringUtils.isNotBlank(param) && "company".equals(param)) {
					beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgFuncId", "01");
					QFilter qFilter = new QFilter("orgpattern.patterntype", "in", Arrays.asList("1", "2"));
					beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qFilter));
				}
			});
		}
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		// New records default daily to 1 only when the template left it null. An existing value is
		// kept.
		DynamicObject dobj = getModel().getDataEntity();
		if(dobj.get("daily") == null){
			dobj.set("daily", 1);
		}
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		// Tenant and account ids are rewritten from the current request on every bind.
		model.setValue("tenantid", RequestContext.get().getTenantId());
		model.setValue("accountid", RequestContext.get().getAccountId());
		// Clears the dirty flag raised by the two writes above. Without it, the syncuserbydept
		// check would report unsaved changes on a freshly opened form.
		model.setDataChanged(false);

		// 设置combo列表值
		setSyncReqbillSettleOrgComboList();

		model.getValue("number");

		// 申请单同步方式为不控制或为空时，隐藏申请单同步配置
		Object applyBillType = model.getValue("syncapplybilltype");
		// Hides advconap1 when the mode is "1" or an empty string. A null mode leaves the panel
		// visible.
		if ((applyBillType != null && "1".equals(applyBillType.toString()))||(applyBillType != null && StringUtils.isEmpty(applyBillType.toString())) ) {
			this.getView().setVisible(false, "advconap1");
		}

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// syncuserbydept is checked in this order: at least one selected row, supplier enabled, no
		// unsaved edits, then every selected row needs an org and at least one needs entrystatus
		// "1". Example: rows 0 and 2 selected, row 0 status "1", row 2 status "2", both with orgs.
		// The click passes.
		if ("syncuserbydept".equals(evt.getItemKey())) {
			EntryGrid entryEntity = this.getControl("entryentity");
			int[] selectRows = entryEntity.getSelectRows();
			if (selectRows.length == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ErBizInfoEdit_6", "fi-er-formplugin", new Object[0]));
			} else if (!getModel().getDataEntity().getBoolean("enable")) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("当前服务商已禁用，请启用后再进行人员同步。", "ErBizInfoEdit_13", "fi-er-formplugin", new Object[0]));
			} else {

				// Because the bind and load handlers reset the dirty flag, only real user edits
				// reach this branch.
				if (getModel().getDataChanged()) {
					this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "ErBizInfoEdit_12", "fi-er-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}

				DynamicObjectCollection entryCollection = getModel().getEntryEntity("entryentity");
				// Starts true and flips as soon as any selected row has status "1". The org check
				// returns early, so a missing org is reported before the all-disabled message.
				Boolean disableAll = true;
				for (int i : selectRows) {
					DynamicObject dynamicObject = entryCollection.get(i);
					if("1".equals(dynamicObject.getString("entrystatus"))){
						disableAll = false;
					}
					Object org = dynamicObject.get("org");
					if (org == null) {
						this.getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin", new Object[0]));
						evt.setCancel(true);
						return;
					}
				}
				if(disableAll){
					evt.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("所选数据行已禁用，不能同步人员。", "ErBizInfoEdit_10", "fi-er-formplugin", new Object[0]));
				}
			}

		} else if ("bar_save".equals(evt.getItemKey())) {
			IDataModel model = this.getModel();
			String number = model.getDataEntity().getString("number");
			// MEITUAN is matched by name(). If reservedfield3 decrypts with the secret key, it is
			// left alone. If decryption throws, the value is taken as plain text and encrypted in
			// place, so a key is encrypted only once. An encryption failure is only logged, and
			// the save goes on. An empty (null) key is left alone.
			if (Supplier.MEITUAN.name().equals(number) && getModel().getValue("reservedfield3") != null) {
				String privateKeyStr = getModel().getValue("reservedfield3").toString();
				try {
					EncryptUtil.aesDecrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
				} catch (Exception exception) {
					try {
						String afterEncryptStr = EncryptUtil.aesEncrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
						getModel().setValue("reservedfield3", afterEncryptStr);
					} catch (Exception e) {
						logger.error("Line 108", e);
					}
				}
			}

			//申请单同步组织需要检测
			if (needSyncApplyTypeServers.contains(number)) {
				Object applyBillType = model.getValue("syncapplybilltype");
				//等于3走分录检测
				if (applyBillType != null && !"3".equals(applyBillType.toString())) {
					return;
				}
				DynamicObjectCollection applyBillTypeEntry = model.getDataEntity(true).getDynamicObjectCollection("applybilltypeentity");
				//检测是否分录为空
				if (applyBillTypeEntry.isEmpty()) {
					evt.setCancel(Boolean.TRUE);
					this.getView().showErrorNotification(ResManager.loadKDString("“申请单同步方式”分录为空，请修改后再保存。", "ErBizInfoEdit_01", "fi-er-formplugin", new Object[0]));
					return;
				}
				// 检测分录中同一组织是否选择了重复的申请单类型
				Map<Long, List<String>> orgAndBillTypeMap = Maps.newHashMapWithExpectedSize(16);
				for (DynamicObject dynamicObject:applyBillTypeEntry) {
					DynamicObjectCollection orgCollection = dynamicObject.getDynamicObjectCollection("applybillorg");
					//组织为空,下一条直接忽略
					if (orgCollection.isEmpty()) {
						continue;
					}
					DynamicObjectCollection billTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
					//申请类型为空,下一条直接忽略
					if (billTypeCollection.isEmpty()) {
						continue;
					}
					for (DynamicObject org:orgCollection) {
						long orgId = org.getLong("fbasedataid_id");
						// Keeps only non-null bill types with a loaded basedata and id, as id
						// strings. Each org gets a freshly collected list, so two orgs never share
						// one.
						List<String> billTypeList = billTypeCollection.stream().filter(billType -> billType != null
								&& billType.get("fbasedataid") != null
								&& billType.get("fbasedataid_id") != null).map(billType -> billType.get("fbasedataid_id").toString()).collect(Collectors.toList());
						// Appending to the list already stored for this org is what exposes
						// duplicates that are spread over different rows.
						if (orgAndBillTypeMap.containsKey(orgId)) {
							List<String> formIds = orgAndBillTypeMap.get(orgId);
							formIds.addAll(billTypeList);
							continue;
						}
						orgAndBillTypeMap.put(orgId,billTypeList);
					}
				}
				// Every row was skipped, so there is nothing to compare and the save continues.
				if (orgAndBillTypeMap.isEmpty()) {
					return;
				}
				Set<Map.Entry<Long, List<String>>> entries = orgAndBillTypeMap.entrySet();
				boolean finalResult = Boolean.TRUE;
				for (Map.Entry<Long, List<String>> entry : entries) {
					List<String> billTypeList = entry.getValue();
					int size = billTypeList.size();
					// A duplicate exists when the list size exceeds its distinct count. In the
					// example above, 3 versus 2.
					long count = billTypeList.stream().distinct().count();
					if (size != count) {
						finalResult = Boolean.FALSE;
						break;
					}
				}
				if (!finalResult) {
					evt.setCancel(Boolean.TRUE);
					this.getView().showErrorNotification(ResManager.loadKDString("“申请单同步方式”分录中，存在相同“组织”选择了相同的“同步申请单类型”，请修改后再保存。", "ErBizInfoEdit_00", "fi-er-formplugin", new Object[0]));
				}
				return;
			}

			//运营配置 注册企业码弹框
		} else if ("registerinvite".equals(evt.getItemKey())) {
				// Registration is refused once orationid holds a non-blank value.
				if (null != this.getModel().getValue("orationid") && !this.getModel().getValue("orationid").toString().trim().isEmpty()) {
					evt.setCancel(Boolean.TRUE);
					this.getView().showErrorNotification(ResManager.loadKDString("企业码已注册，请勿重复注册。", "ER-D-747788", "fi-er-formplugin", new Object[0]));
				}

			//自定义字段配置 企业码未注册提示
		} else if ("qymconfig".equals(evt.getItemKey())) {
				// Both checks can fire together. Either one cancels: no registered orationid, or
				// reservedfield4 already filled by an earlier qymconfig sync.
				if (null == this.getModel().getValue("orationid") || this.getModel().getValue("orationid").toString().trim().isEmpty()) {
					evt.setCancel(Boolean.TRUE);
					this.getView().showErrorNotification(ResManager.loadKDString("企业码未注册，无法同步申请单配置。", "ER-D-151567", "fi-er-formplugin", new Object[0]));
				}
				if (null != this.getModel().getValue("reservedfield4") && !this.getModel().getValue("reservedfield4").toString().trim().isEmpty()) {
					evt.setCancel(Boolean.TRUE);
					this.getView().showErrorNotification(ResManager.loadKDString("申请单配置已同步，无需再次同步。", "ER-D-472456", "fi-er-formplugin", new Object[0]));
				}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		String supplierNumber = getModel().getDataEntity().getString("number");
		// Dispatch on the clicked key. supplierNumber is the record's number, compared sometimes
		// with name() and sometimes with getValue().
		switch (key) {
			case "bar_accountsetting":
				// Opens the account setting whose server equals this supplier. The first match is
				// opened for edit, otherwise a new one. The supplier number is passed as custom
				// param server in both cases.
				QFilter qFilter = new QFilter("server", "=", supplierNumber);
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_corpaccountsetting", "id", new QFilter[]{qFilter});
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setFormId("er_corpaccountsetting");
				billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				if (dynamicObjects.size() > 0) {
					billShowParameter.setPkId(dynamicObjects.get(0).get("id"));
				}
				Map<String, Object> customParams = new HashMap<>(8);
				customParams.put("server", supplierNumber);
				billShowParameter.setCustomParams(customParams);
				this.getView().showForm(billShowParameter);
				break;
			case "viewcarregulation":
				// Opens the car regulation list filtered to rows whose server.number equals this
				// supplier.
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("formId", "er_trip_carregulation");
				paramMap.put("showType", ShowType.MainNewTabPage);
				ListFilterParameter listFilter = new ListFilterParameter();
				listFilter.setFilter(new QFilter("server.number", "=", supplierNumber));
				paramMap.put("listFilterParameter", listFilter);
				ShowPageUtils.showWebList(paramMap, this);
				break;
			case "refreshcarregulation":
				// Only DIDI (direct invoke) and GAODE (a "pull" through TripCommonUtil) refresh
				// anything. Every other number still gets the success message.
				if (Supplier.DIDI.name().equals(supplierNumber)) {
					DiDiTripCarRegulationInvoke invoke = new DiDiTripCarRegulationInvoke();
					invoke.execute();
				} else if (Supplier.GAODE.name().equals(supplierNumber)) {
					Map<String, Object> params = new HashMap<>();
					params.put("porttype", "pull");
					TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_trip_carregulation", null, null, params);
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("更新完成。", "ErBizInfoEdit_0", "fi-er-formplugin", new Object[0]));
				break;
			case "authorization":
				// A blank URL, or one containing the text "null", counts as a failed login and is
				// not opened.
				DiDiTripAuthLoginInvoke diDiTripAuthLoginInvoke = new DiDiTripAuthLoginInvoke();
				String url = diDiTripAuthLoginInvoke.login();
				if (StringUtils.isBlank(url) || url.contains("null")) {
					this.getView().showTipNotification(ResManager.loadKDString("企业授权单点登录失败，请检查服务商配置。", "ErBizInfoEdit_7", "fi-er-formplugin", new Object[0]));
				} else {
					this.getView().openUrl(url);
				}
				break;
			case "getcompanyid":
				// The invoke receives this form's model under the key "model".
				DiDiTripGetCompanyIdInvoke diDiTripGetCompanyIdInvoke = new DiDiTripGetCompanyIdInvoke();
				Map<String, Object> params = new HashMap<>();
				params.put("model", getModel());
				diDiTripGetCompanyIdInvoke.setParams(params);
				diDiTripGetCompanyIdInvoke.execute();
				this.getView().showSuccessNotification(ResManager.loadKDString("获取完成。", "ErBizInfoEdit_8", "fi-er-formplugin", new Object[0]));
				break;

			case "syncuserbydept":
				DynamicObject dynamicObject = getModel().getDataEntity(true);

				// If appsecurity still shows the mask, the value stored in the database for this
				// pk replaces it in the in-memory entity. A record with no stored row keeps the
				// mask.
				DynamicObject oldVal = QueryServiceHelper.queryOne(getView().getEntityId(), "appsecurity", new QFilter[]{new QFilter("id", "=", dynamicObject.getPkValue())});
				if (oldVal != null && appsecurityMask.equals(dynamicObject.getString("appsecurity"))) {
					dynamicObject.set("appsecurity", oldVal.getString("appsecurity"));
				}

				// Numbers matched case-insensitively to a TripServiceFactory service name. Numbers
				// not listed fall through to the per-row branch below.
				String serviceName = null;
				if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(supplierNumber)) {
					serviceName = "TTripService";
				} else if (Supplier.ZHONGXING.name().equalsIgnoreCase(supplierNumber)) {
					serviceName = "ETripService";
				} else if (Supplier.DIDI.name().equalsIgnoreCase(supplierNumber)) {
					serviceName = "DiDiTripService";
				} else if (Supplier.MEITUAN.name().equalsIgnoreCase(supplierNumber)) {
					serviceName = "MeiTuanTripService";
				} else if (Supplier.XIECHENG.name().equalsIgnoreCase(supplierNumber)) {
					serviceName = "CTripService";
				}

				if (serviceName != null) {
					EntryGrid entryEntity = this.getControl("entryentity");
					int[] selectRows = entryEntity.getSelectRows();
					DynamicObjectCollection entryCollection = getModel().getEntryEntity("entryentity");
					// One single-entry map per eligible row: org pk → the row's lastsyncstamp.
					// Rows with entrystatus "0" are skipped. A row without an org aborts the whole
					// sync before anything is invoked. Example: row 1 (org 100, stamp s) and row 3
					// (status "0") give [{100:s}].
					List<Map<Long, Date>> orgMapList = new ArrayList<>(1);
					for (int i : selectRows) {
						Map<Long, Date> orgMap = new HashMap<>(2);
						DynamicObject entry = entryCollection.get(i);
						//未启用  禁用 都不能同步人员
						if (entry != null && !"0".equals(entry.getString("entrystatus"))) {
							Object org = entry.get("org");
							if (org == null) {
								this.getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin", new Object[0]));
								return;
							} else {
								orgMap.put(ErCommonUtils.getPk(org), entryCollection.get(i).getDate("lastsyncstamp"));
								orgMapList.add(orgMap);
							}
						}
					}
					Map<String, List<Map<Long, Date>>> param = new HashMap<>(4);
					param.put("orgList", orgMapList);
					ITripService tripService = TripServiceFactory.getTripService(serviceName);
					// All rows go to the service in a single call, under "orgList". The form is
					// then reloaded from storage.
					tripService.getUserInvoke().execute(param);
					IFormController formController = this.getView().getService(IFormController.class);
					formController.loadData();
					this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin", new Object[0]));
				} else if (Supplier.GAODE.name().equalsIgnoreCase(supplierNumber) || Supplier.TONGCHENG.name().equals(supplierNumber)
						|| Supplier.ALI.name().equals(supplierNumber)
						|| Supplier.QICHENG.name().equals(supplierNumber)
						|| Supplier.MEITUAN_NEW.name().equals(supplierNumber)
						|| Supplier.MEIYA.name().equals(supplierNumber)
						|| Supplier.FANJIA.name().equals(supplierNumber)
						|| Supplier.ALIQIYEMA.name().equals(supplierNumber)
						|| Supplier.TRIPBIZ.getValue().equals(supplierNumber)
						|| Supplier.CHENGXI.getValue().equals(supplierNumber)) {
					// Unlike the branch above, each selected row is sent separately. A row without
					// an org shows a tip but does not stop the other rows.
					EntryGrid entryEntity = this.getControl("entryentity");
					int[] selectRows = entryEntity.getSelectRows();
					DynamicObjectCollection entryCollection = getModel().getEntryEntity("entryentity");
					Calendar cal = Calendar.getInstance();
					for (int i : selectRows) {
						Map<String, Object> invokeParams = new HashMap<>(2);
						DynamicObject entry = entryCollection.get(i);
						//未启用  禁用 都不能同步人员
						if (entry != null && !"0".equals(entry.getString("entrystatus"))) {
							Object org = entry.get("org");
							if (org == null) {
								this.getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin", new Object[0]));
							} else {
								if (entryCollection.get(i).getDate("lastsyncstamp") != null) {
									Date lastsyncstamp = entryCollection.get(i).getDate("lastsyncstamp");
									// modifytime is the row's last sync stamp moved back one day.
									// Example: day D at 10:00 is sent as day D-1 at 10:00. A row
									// never synced sends none. The shared Calendar is reset by
									// setTime for every row.
									cal.setTime(lastsyncstamp);
									cal.add(Calendar.DATE, -1);
									invokeParams.put("modifytime", cal.getTime());
								}
								invokeParams.put("entryentity.dpt.id", ErCommonUtils.getPk(org));
								// GAODE uses the field-mapping sync. The others go through
								// TripCommonUtil with their own mapping code, with the department
								// id and modifytime as parameters.
								if (Supplier.GAODE.name().equals(supplierNumber)) {
									GtripFieldMappingInvoke.syncUser("G_SyncUser_ByOrg", invokeParams);
								} else if (Supplier.TONGCHENG.name().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.DTG_SYNC_USER_BY_ORG.getCode(), invokeParams);
								} else if (Supplier.ALI.name().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.ALI_SYNC_USER_BY_ORG.getCode(), invokeParams);
								} else if (Supplier.QICHENG.name().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.Q_SYNC_USER_BY_ORG.getCode(), invokeParams);
								} else if (Supplier.MEIYA.name().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.M_SYNC_USER_BY_ORG.getCode(), invokeParams);
								} else if (Supplier.MEITUAN_NEW.name().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.MT_SYNC_USER_BY_ORG.getCode(), invokeParams);
								}else if (Supplier.FANJIA.name().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.FJ_SYNC_USER_BY_ORG.getCode(), invokeParams);
								}else if (Supplier.ALIQIYEMA.name().equals(supplierNumber)) {
									//阿里企业码同步人员
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.ALIQYM_SYNCUSER_BYORG.getCode(), invokeParams);
								}else if (Supplier.TRIPBIZ.getValue().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.TripBiz_SYNC_USER_BY_ORG.getCode(), invokeParams);
								} else if (Supplier.CHENGXI.getValue().equals(supplierNumber)) {
									TripCommonUtil.invoke(supplierNumber, "bos_user", null, TripMappingNumber.CX_SYNC_USER_BY_ORG.getCode(), invokeParams);
								}
							}
						}
					}
					// Reloads once, after all rows have been sent.
					IFormController formController = this.getView().getService(IFormController.class);
					formController.loadData();
					this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin", new Object[0]));
				}
				break;
			case "meituan_encodeprivatekey":
				// The floating form returns privateKey. closedCallBack matches this action id and
				// writes the key into reservedfield3, where the save-time check encrypts it.
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("er_meituan_privatekey");
				formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_meituan_privatekey"));
				this.getView().showForm(formShowParameter);
				break;
			case "viewbusi":
				// Opens the business card list with no filter.
				Map<String, Object> paramMap1 = new HashMap<>();
				paramMap1.put("formId", "er_busicardinfo");
				paramMap1.put("showType", ShowType.MainNewTabPage);
				ShowPageUtils.showWebList(paramMap1, this);
				break;
			case "syncaccountorg":
				// 手动异步同步组织
				DynamicObject server = getModel().getDataEntity(true);
				Map<String, Object> params1 = new HashMap<>();
				ThreadService.execute(() -> TripCommonUtil.invoke(server.getString("number"), "bos_org", null, TripMappingNumber.D_SYNC_ACCOUNTORG_NEW.getCode(), params1), TaskType.ER_TRIP_TASK);

				getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin", new Object[0]));
				break;
				//运营配置 模态窗注册企业码
			case "registerinvite":
				// closedCallBack handles no action id other than er_meituan_privatekey, so closing
				// this form changes nothing here.
				FormShowParameter formShowParameter1 = new FormShowParameter();
				formShowParameter1.setFormId("er_qiyema_registerinvite");
				formShowParameter1.getOpenStyle().setShowType(ShowType.Floating);
				formShowParameter1.setCloseCallBack(new CloseCallBack(this, "er_qiyema_registerinvite"));
				this.getView().showForm(formShowParameter1);
				break;
				//运营配置 同步申请单配置
			case "qymconfig":
				DynamicObject server1 = getModel().getDataEntity(true);
				Map<String, Object> params2 = new HashMap<>();
				// Calls the sync-config mapping with empty parameters. getFieldMapResult turns the
				// result into a map with "data" and "errorMsg".
				Object response = TripCommonUtil.invoke(server1.getString("number"), null, null, TripMappingNumber.ALIQYM_SYNCCONFIG.getCode(), params2);
				Map<String, Object> fieldMapResult1 = TripCommonUtil.getFieldMapResult(response);
				// When data is missing, errorMsg (or a fixed text when it is missing too) is shown
				// and no success follows. Otherwise data is cast to JSONObject.
				if (null == fieldMapResult1.get("data")) {
					this.getView().showMessage(null == fieldMapResult1.get("errorMsg") ?
							ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01",
									"fi-er-business", new Object[0]) : fieldMapResult1.get("errorMsg").toString());
					return;
				} else {
					JSONObject data = (JSONObject) fieldMapResult1.get("data");
					if (null != data.get("alipay_commerce_ec_approval_config_modify_response")) {

						JSONObject alipay_commerce_ec_approval_config_modify_response = data.getJSONObject("alipay_commerce_ec_approval_config_modify_response");
						// A msg other than "Success" shows sub_msg and returns before the success
						// message. On "Success", config_id goes into reservedfield4, which makes
						// beforeItemClick refuse a second sync.
						if (!alipay_commerce_ec_approval_config_modify_response.getString("msg").equals("Success")) {
							this.getView().showMessage(alipay_commerce_ec_approval_config_modify_response.getString("sub_msg"));
							return;
						}
						String config_id = alipay_commerce_ec_approval_config_modify_response.getString("config_id");
						getModel().setValue("reservedfield4", config_id);
					}
				}
				// Also reached when the response has no approval-config object, in which case
				// reservedfield4 is left as it was.
				this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。请检查自定义字段4查看结果。", "ER-D-143066", "fi-er-formplugin", new Object[0]));
				break;
			case "bar_save":
				//服务商设置 服务商信息 缓存携程上下文
				if (Supplier.XIECHENG.name().equals(supplierNumber)
						||Supplier.TRIPBIZ.getValue().equals(supplierNumber)
						||Supplier.CHENGXI.getValue().equals(supplierNumber)) {
					// The context is built without the cache, then stored as JSON under
					// "tenantId_accountId_number" with a timeout argument of 604800 (7*24*60*60).
					CtripContext context = CtripContext.returnContextNotCache(supplierNumber);
					String jsonString = JSONObject.toJSONString(context);
					RequestContext requestContext = RequestContext.get();
					CacheManager.putSimpleDataCache(
							requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + supplierNumber,
							jsonString,
							7*24*60*60);
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Only the ZHONGXING number gets these three items: "0", "1" and "2". Every other supplier
	 * keeps the combo items from metadata.
	 */
	private void setSyncReqbillSettleOrgComboList() {
		String supplierNumber = getModel().getDataEntity().getString("number");
		if (Supplier.ZHONGXING.getValue().equals(supplierNumber)) {
			ComboEdit synReqbillSetlleCombo = this.getControl("syncreqbillsettleorg");
			List<ComboItem> synReqbillSetlleItems = new ArrayList<>(3);
			ComboItem comboItem0 = new ComboItem(new LocaleString(ResManager.loadKDString("费用承担公司", "ErBizInfoEdit_1", "fi-er-formplugin", new Object[0])), "0");
			ComboItem comboItem1 = new ComboItem(new LocaleString(ResManager.loadKDString("申请人公司", "ErBizInfoEdit_2", "fi-er-formplugin", new Object[0])), "1");
			ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("无", "ErBizInfoEdit_3", "fi-er-formplugin", new Object[0])), "2");
			synReqbillSetlleItems.add(comboItem0);
			synReqbillSetlleItems.add(comboItem1);
			synReqbillSetlleItems.add(comboItem2);
			synReqbillSetlleCombo.setComboItems(synReqbillSetlleItems);
		}
	}


	@Override
	public void afterLoadData(EventObject e) {
		// The real value is kept in the page cache and the field shows the mask. The dirty flag is
		// reset so the masking itself does not count as an edit. A null or empty value is neither
		// cached nor masked.
		Object appsecurity = this.getModel().getValue("appsecurity");
		if (appsecurity != null && !appsecurity.toString().isEmpty()) {
			this.getPageCache().put("appsecurity", appsecurity.toString());
			this.getModel().setValue("appsecurity", appsecurityMask);
			this.getModel().setDataChanged(false);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {
			FormOperate source = (FormOperate) args.getSource();
			// On save, a field still holding the mask gets the cached real value back. A value the
			// user typed is saved as typed.
			if (source.getOperateKey().equals("save") && appsecurityMask.equals(this.getModel().getValue("appsecurity"))) {
				this.getModel().setValue("appsecurity", this.getPageCache().get("appsecurity"));
			} else if ("rowusable".equals(source.getOperateKey()) || "rowdisable".equals(source.getOperateKey())) {
				EntryGrid entryGrid = getView().getControl("entryentity");
				if (entryGrid == null) {
					return;
				}
				DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
				int[] selectedRows = entryGrid.getSelectRows();
				for (int row : selectedRows) {
					DynamicObject entry = entryentity.get(row);
					Object org = entry.get("org");
					if (org == null) {
						String message = String.format(ResManager.loadKDString("第%1$s行的组织为空，请先选择需要同步的组织。", "ErBizInfoEdit_11", "fi-er-formplugin", new Object[0]),
								row + 1);
						this.getView().showTipNotification(message);
						args.setCancel(true);
					}
				}
			}
		}
	}


	/**
	 * entryentity: every row lacking lastsyncstamp, not just the new one, gets the header's
	 * lastsyncpeopletamp. applybilltypeentity: the last row, taken as the new one, is prefilled
	 * with up to five bill types in the listed order. Any type not found in the cache is skipped.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if (StringUtils.equals(name, "entryentity")) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			if (!entryentity.isEmpty()) {
				for (int i = 0; i < entryentity.size(); i++) {
					DynamicObject dynamicObject = entryentity.get(i);
					if (null == dynamicObject.getDate("lastsyncstamp") && null != this.getModel().getValue("lastsyncpeopletamp")) {
						model.setValue("lastsyncstamp", this.getModel().getValue("lastsyncpeopletamp"), i);
					}
				}
			}
		} else if (StringUtils.equals(name, "applybilltypeentity")) {
			int currentIndex = model.getEntryEntity("applybilltypeentity").size();
			DynamicObjectCollection applyBillType = new DynamicObjectCollection();
			List<String> applyBill = Lists.newArrayListWithCapacity(2);
			applyBill.add("er_dailyvehiclebill");
			applyBill.add("er_tripreqbill");
			applyBill.add("er_dailyapplybill");
			applyBill.add("er_mealapplication_bill");
			applyBill.add("er_tripreqbill_inter");
			Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject",new QFilter[]{new QFilter("id", "in", applyBill)});
			if (!billTypeMap.isEmpty()) {
				for (String s:applyBill) {
					if (null != billTypeMap.get(s)) {
						applyBillType.add(billTypeMap.get(s));
					}
				}
				// Bill types are written only when at least one was found. Otherwise the new row
				// keeps its default.
				model.setValue("applybilltype",applyBillType,currentIndex - 1);
			}
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if ("entryentity".equals(e.getEntryProp().getName())) {
			// A row is blocked when it has a lastsyncstamp whose "yyyy-MM-dd HH:mm:ss" text
			// differs from the header's lastsyncpeopletamp value. Any blocked row cancels the
			// whole deletion, and the tip starts with the list of blocked org names.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String msg = ResManager.loadKDString("组织人员已进行过同步，不能删除。", "ErBizInfoEdit_4", "fi-er-formplugin", new Object[0]);
			int[] chooses = e.getRowIndexs();
			List<String> orgNames = new ArrayList<>(chooses.length);
			for (int c : chooses) {
				Object val = getModel().getValue("lastsyncstamp", c);
				if (val != null && !Objects.equals(getModel().getValue("lastsyncpeopletamp"), sdf.format(val))) {
					e.setCancel(true);
					DynamicObject dynamicObject = (DynamicObject) getModel().getValue("org", c);
					if (dynamicObject != null) {
						orgNames.add(dynamicObject.getString("name"));
					}
				}
			}
			if (e.isCancel()) {
				this.getView().showTipNotification(orgNames + msg);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Any failure while reading the returned key is only logged. reservedfield3 then stays
		// unchanged.
		try {
			String actionId = closedCallBackEvent.getActionId();
			if (StringUtils.equals(actionId, "er_meituan_privatekey")) {
				Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
				if (returnData != null && returnData.containsKey("privateKey")) {
					Object privatekey = returnData.get("privateKey");
					String privateKeyStr = privatekey.toString();
					getModel().setValue("reservedfield3", privateKeyStr);
				}
			}
		} catch (Exception e) {
			logger.error("Line 302", e);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The "changeApplyType" confirm is raised only by propertyChanged, and only when the old
		// mode was "3". The new mode travels as the custom value. Yes rebuilds the entry for it.
		// Cancel rolls the field back to "3".
		String callBackId = messageBoxClosedEvent.getCallBackId();
		IDataModel model = this.getModel();
		//申请单同步方式
		if ("changeApplyType".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			String newValue = messageBoxClosedEvent.getCustomVaule();
			dealAllOrgApplyType(newValue,model);
			this.getView().updateView("applybilltypeentity");
			// 如果选择不控制，隐藏申请单同步配置
			if ("1".equals(newValue) ) {
				getView().setVisible(false, "advconap1");
			}
			//现在申请单选择框值需根据  申请单方式来设置
			Map<String, Object> map = setShowSelChexkbox(newValue);
			getView().updateControlMetadata("applybilltypeentity", map);
		} else if ("changeApplyType".equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
			// 取消时不触发值更新事件，恢复为原值3
			model.beginInit();
			model.setValue("syncapplybilltype", "3");
			model.endInit();
			// Clears the dirty flag so the rollback alone does not leave the form marked as
			// edited.
			model.setDataChanged(false);
		}
		// Runs for every callback id, so the mode field is always redrawn after a confirm closes.
		this.getView().updateView("syncapplybilltype");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change set is read. A null new value ends the handler, which also skips
		// the authorization-tag branch.
		String name = e.getProperty().getName();
		if (StringUtils.isEmpty(name)) {
			return;
		}
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		if (newValue == null) {
			return;
		}
		try {
			//申请单同步方式变化显示隐藏
			if (StringUtils.equals(name, "syncapplybilltype")) {
				Object oldValue = changeSet.getOldValue();
				// Leaving mode "3" needs confirmation, because the entry would be cleared. The
				// model already holds the new value, and confirmCallBack either applies it or
				// restores "3". A null or blank old value goes the other way.
				if (oldValue != null && "3".equals(oldValue.toString())) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeApplyType", this);
					this.getView().showConfirm(ResManager.loadKDString("申请单同步方式切换为“不控制”或“全组织申请单同步”后，将清空“申请单同步方式”数据，请确认是否继续。", "ErBizInfoEdit_001", "fi-er-formplugin", new Object[0]),"", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, newValue.toString());
					return;
				} else {
					// Example of a change from 1 to 2: advconap1 becomes visible, selchexkbox is
					// turned off, and dealAllOrgApplyType clears the entry and adds the all-org
					// row.
					if (!"1".equals(newValue.toString())) {
						getView().setVisible(true, "advconap1");
					} else {
						getView().setVisible(false, "advconap1");
					}
					//现在申请单选择框值需根据  申请单方式来设置
					Map<String, Object> map = setShowSelChexkbox(newValue);
					getView().updateControlMetadata("applybilltypeentity", map);
				}
				IDataModel model = this.getModel();
				// dealAllOrgApplyType returns true only when addNew produced no row. In that case
				// the entry view is not refreshed.
				if (dealAllOrgApplyType(newValue, model)) return;
				this.getView().updateView("applybilltypeentity");
			}
		} catch (Exception ex) {
			logger.error("服务商设置 错误", ex);
		}
		//  自动识别 接口信息变化把授权信息弄成已经录入状态
		if (StringUtils.equals(name, "authroziedcontent_tag")) {
			// A non-blank tag replaces authroziedcontent with a fixed "parameters entered"
			// message. This runs outside the try block, so it still happens after a logged failure
			// above.
			if (!newValue.toString().trim().isEmpty()) {
				this.getModel().setValue("authroziedcontent", ResManager.loadKDString("已录入参数。", "ErBizInfoEdit_02", "fi-er-formplugin", new Object[0]));
			}

		}
	}
	/**
	 * Returns {selchexkbox: false} only when the value equals the string "2", and {selchexkbox:
	 * true} otherwise. Both callers pass it to updateControlMetadata for applybilltypeentity.
	 */
	private Map<String, Object> setShowSelChexkbox(Object newValue) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
		if ("2".equals(newValue)) {
			map.put("selchexkbox", false);
		} else {
			map.put("selchexkbox", true);
		}
		return map;
	}

	/**
	 * Always clears applybilltypeentity first. For mode 2 it adds one row at index 0, with the
	 * default root org (id from getDefaultRootOrgId(1L)) as applybillorg and four bill types,
	 * without the international trip request that afterAddRow adds. Every other mode, blank
	 * included, leaves the entry empty.
	 */
	private boolean dealAllOrgApplyType(Object newValue, IDataModel model) {
		DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("applybilltypeentity");
		//点击切换状态或者数据修改，根据“申请单同步方式”的选择，清空“申请单同步方式”分录数据
		entry.clear();
		//选择“全组织申请单同步“，直接新增一行“申请单同步方式”的数据
		if ("2".equals(newValue.toString())) {
			DynamicObject dynamicObject = entry.addNew();
			if (dynamicObject == null) return true;
			long rootOrgId = OrgRootOrgUtil.getDefaultRootOrgId(1L);
			Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_adminorg",new QFilter[]{new QFilter("id", "=", rootOrgId)});
			DynamicObjectCollection orgCollection = new DynamicObjectCollection();
			//获取默认集团,即根组织
			if (!orgMap.isEmpty()) {
				// The org is written only when the root org was found in the cache. Otherwise
				// applybillorg stays empty.
				orgCollection.add(orgMap.get(rootOrgId));
				model.setValue("applybillorg",orgCollection,0);
			}
			DynamicObjectCollection applyBillType = new DynamicObjectCollection();
			List<String> applyBill = Lists.newArrayListWithCapacity(2);
			applyBill.add("er_dailyvehiclebill");
			applyBill.add("er_tripreqbill");
			applyBill.add("er_dailyapplybill");
			applyBill.add("er_mealapplication_bill");
			Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject",new QFilter[]{new QFilter("id", "in", applyBill)});
			if (!billTypeMap.isEmpty()) {
				for (String s:applyBill) {
					if (null != billTypeMap.get(s)) {
						applyBillType.add(billTypeMap.get(s));
					}
				}
				model.setValue("applybilltype",applyBillType,0);
			}
			//预设所有预订品为默认预订品
			dynamicObject.set("bookproducts",String.join(",", Arrays.asList("1","2","3","4","5","6")));
		}
		// false tells propertyChanged to go on and refresh the entry view.
		return false;
	}
}
