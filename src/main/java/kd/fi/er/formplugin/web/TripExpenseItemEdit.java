/*
 * Form plugin for a travel expense item. It lets the user pick a desktop icon and a mobile icon
 * through modal forms whose close callbacks write the result back into the model. When the expense
 * attribute changes, it sets the default tax rate and the deduction and invoice flags. Before save
 * or submit-and-new it fills a default icon, and after load it turns stored icon paths that start
 * with "/" into full URLs on the current site. When daily expenses are not controlled, it also
 * removes option "4" from the control-type drop-down.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅配置-费用项目表单界面插件
 */
public class TripExpenseItemEdit extends AbstractBasePlugIn{

	/**
	 * One string serves as the control key, the model field name and the close-callback action id
	 * for the mobile icon picker.
	 */
	private static final String KEY_EXPENSEITEMICONMOB = "expenseitemiconmob";
	
    @Override
    public void initialize() {
        super.initialize();
        // 页面逻辑
        addItemClickListeners("tbmain");
        //添加按钮点击事件
        this.addClickListeners("expenseitemicon");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加按钮点击事件
        this.addClickListeners(KEY_EXPENSEITEMICONMOB);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the desktop icon branch uses this map; ShowPageUtils opens the form from it as a
        // modal with a callback.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        switch (key) {
            case "expenseitemicon":
                paramMap.put("formId", "er_expenseitempic");
                paramMap.put("formName", ResManager.loadKDString("差旅项目图标",
                                        "TripExpenseItemEdit_0",
                                        "fi-er-formplugin", new Object[0]));
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", true);
                paramMap.put("formType", "7");
                ShowPageUtils.showPage(paramMap, this);
                break;
            case KEY_EXPENSEITEMICONMOB:
                //打开图片选择器选择移动端图标
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_pictureselector");
                // The action id equals the control key, which is how closedCallBack tells this
                // picker's result apart.
                parameter.setCloseCallBack(new CloseCallBack(this, KEY_EXPENSEITEMICONMOB));
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_expenseitempic".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            IDataModel model = this.getModel();
            //获取图标
            String iconField = (String) closedCallBackEvent.getReturnData();
            //如果字符不为空
            if (iconField != null) {
                model.setValue("expenseitemicon", iconField);
            }
        }else if(StringUtils.equals(KEY_EXPENSEITEMICONMOB, closedCallBackEvent.getActionId())){
        	Map<String, Object> imgData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        	if(imgData != null){
        		// A map without "value" yields an empty string, which getTripItemIcon still turns
        		// into a path based on the current client context.
        		String val = imgData.get("value") == null?"":imgData.get("value").toString();
        		//重新生成图标路径
        		RequestContext requestContext = RequestContext.get();
        		String client_full_contextpath = requestContext.getClientFullContextPath();
        		val = TripReqAndReimburseUtil.getTripItemIcon(client_full_contextpath, val);
        		getModel().setValue(KEY_EXPENSEITEMICONMOB, val);
        	}
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        IDataModel model = this.getModel();
        String propName = event.getProperty().getName();
        if("longnumber".equalsIgnoreCase(propName)){
            //当编码对应的属性发生变化时，将number与longnumber的值赋值一致
            String longNumber = model.getValue(propName).toString();
            this.getModel().setValue("number", longNumber);
        }else if(StringUtils.equals("attribute", propName)){

            String attribute = (String)model.getValue("attribute");

            //根据费用属性设置默认税率
            if(Arrays.asList("2", "4").contains(attribute)){
                // Attributes "2" and "4" get 9, "3" gets 3, and anything else gets 0. Attribute
                // "7" first gets 0, and the block below then sets it to 3 and clears isdefault.
                model.setValue("taxrate", 9);
            }else if(StringUtils.equals(attribute, "3")){
                model.setValue("taxrate", 3);
            }else{
                model.setValue("taxrate", 0);
            }
            if (StringUtils.equals(attribute, "7")) {
                model.setValue("taxrate", 3);
                model.setValue("isdefault", 0);
            }
            //属性为1时不抵扣、不计增值税且无需发票
            if(StringUtils.equals(attribute, "1")){
                model.setValue("isoffset", 0);
                model.setValue("isvactax", 0);
                model.setValue("noinvoice", 1);
            }else{
                model.setValue("isoffset", 1);
                model.setValue("isvactax", 1);
                model.setValue("noinvoice", 0);
            }
        } else if(StringUtils.equals("isvactax", propName)){
            // 如果取消选中增值税，那么就把税率置为0
            Boolean isvactax = (Boolean)model.getValue("isvactax");
            // Turning VAT back on does not restore a rate; the user or the next attribute change
            // must set it.
            if(!isvactax) {
                model.setValue("taxrate", 0);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        IDataModel model = this.getModel();
        // The icon is read before the base handler runs, so the check below sees the value as it
        // was before any base processing.
        String iconUrl = (String) model.getValue("expenseitemicon");
        super.beforeDoOperation(beforeDoOperationEventArgs);
        String operationKey = "";
        Object opt = beforeDoOperationEventArgs.getSource();
        // The operation key is taken only from Save or SubmitAndNew sources. Any other operation
        // keeps "" and skips the default icon.
        if(opt instanceof Save) {
            Save saveOpt = (Save)opt;
            operationKey = saveOpt.getOperateKey();
        }
        if(opt instanceof SubmitAndNew) {
            SubmitAndNew submitOpt = (SubmitAndNew)opt;
            operationKey = submitOpt.getOperateKey();
        }
        if(operationKey.equals("submitandnew") || operationKey.equals("save")) {
            // Only null or a single space counts as missing; any other text, including a longer
            // blank, is kept as is.
            if(iconUrl == null || iconUrl.equals(" ")) {
                // 此处需要设置默认图标，如果不设置，移动端那边展示为空一片
                String server = RequestContext.get().getClientFullContextPath();
                model.setValue("expenseitemicon", server + "icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff");
            }
        }
    }

    @Override
    public void afterLoadData(EventObject event) {
        super.afterLoadData(event);
        IDataModel model = this.getModel();
        Object isInit = model.getValue("isinit");
        // Only preset records ("isinit" equal to "1") with no creating org get one, taken from
        // getFirstUpdateOrg.
        if("1".equals(isInit) && model.getValue("createorg") == null){
        	model.setValue("createorg",getFirstUpdateOrg());
        }
        //预制数据手动配置的url地址，需要带上当前的站点，否则会引用其他的测试站点的地址
        String expenseitemicon = (String)model.getValue("expenseitemicon");
        if(StringUtils.isNotBlank(expenseitemicon) && expenseitemicon.startsWith("/")){
            String server = RequestContext.get().getClientFullContextPath();
            // The context path ends with a slash and the stored path starts with one. Dropping the
            // last character avoids a double slash, for example "ctx/" plus "/icons/a.png" gives
            // "ctx/icons/a.png".
            server = server.substring(0, server.length()-1);
            expenseitemicon = server+expenseitemicon;
            model.setValue("expenseitemicon", expenseitemicon);
        }
    	//处理大图标的地址
        String expenseitemiconmob = (String)model.getValue("expenseitemiconmob");
        if(StringUtils.isNotBlank(expenseitemiconmob) && expenseitemiconmob.startsWith("/")){
            // As for the desktop icon, the context path's last slash is dropped before the stored
            // path is appended.
            String server = RequestContext.get().getClientFullContextPath();
            server = server.substring(0, server.length()-1);
            expenseitemiconmob = server+expenseitemiconmob;
            model.setValue("expenseitemiconmob",expenseitemiconmob);
        }
    }
 
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 日常费用是否控制参数为：不受控制时，控制类型下拉列表去掉日常费用
        if (!ErStdConfig.isTravelDailyControlled()) {
            ComboEdit ctrltype = (ComboEdit)this.getView().getControl("ctrltype");
            if (ctrltype == null) {
                return;
            }
            // The items come from the property metadata, minus value "4". Only the drop-down shown
            // in this view changes; the property itself keeps all its values.
            ComboProp comboProp = (ComboProp)this.getModel().getDataEntityType().getProperty("ctrltype");
            List<ComboItem> items = new ArrayList<>(8);
            for (ValueMapItem mapItem : comboProp.getComboItems()) {
                if ("4".equals(mapItem.getValue())) {
                    continue;
                }
                items.add(new ComboItem(mapItem.getName(), mapItem.getValue()));
            }
            ctrltype.setComboItems(items);
        }
    }
    
    
    private Object getFirstUpdateOrg(){
		//创建组织默认取当前组织所属公司，取不到时取默认根组织
		Object defaultOrg = OrgRootOrgUtil.getDefaultRootOrgId(1L);
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(RequestContext.get().getOrgId());
		if(null != company){
			Object orgid = company.get("id");
			if(orgid != null){
				return orgid;
			}
		}
		return defaultOrg;
	}
}
