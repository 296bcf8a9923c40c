/*
 * Form plugin for a payee (collection account) record. It fills defaults when a record is created
 * or copied: creator, creating org, using org and, for employees, the current user as payer. It
 * keeps the payer, outside-payer name and account-name fields in step as values change. On save it
 * checks currency, authorised users, payer name and who may edit. It also limits the payer F7 list
 * to the creating org's sub-orgs when the data-segregation switch is on. Both the new-record and
 * field-change paths run the same "is the current user inside the creating org" query before
 * picking the current user as payer.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class PayeeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog("PayeeEdit");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin registers itself for both base-data fields, but beforeF7Select only acts on
        // "payer"; for "userid" it adds no filter.
        BasedataEdit control = this.getControl("payer");
        if (null != control) {
            control.addBeforeF7SelectListener(this);
        }

        BasedataEdit usercontrol = this.getControl("userid");
        if (null != usercontrol) {
            usercontrol.addBeforeF7SelectListener(this);
        }
    }
    
    @Override
    public void afterBindData(EventObject event){
    	super.afterBindData(event);
    	//根据当前入口设置收款分录属性
        String appid = getView().getFormShowParameter().getAppId();
        // In the full app the "fullapp" flag is set on every bind. Resetting the dirty flag right
        // after stops that flag alone from making the form ask to save on close.
        if(CommonServiceHelper.isFullApp(appid)){
        	this.getModel().setValue("fullapp", Boolean.TRUE);
        	this.getModel().setDataChanged(false);
        }else if(OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())){
        	//查看默认不能保存
        	this.getView().setVisible(Boolean.FALSE,new String[]{"btnsave"});
        }
        // With no creating org the parameter lookup below has no org key. The method shows the
        // message and returns, so payer and outpayer stay editable in that case.
        Object createOrg = this.getModel().getValue("createorg");
        //若公务卡个人账户直连，和收款人为员工，那么收款名称动态加载
        if(createOrg == null || ErCommonUtils.getPk(createOrg)==null){//如果创建组织为空
            getView().showMessage(ResManager.loadKDString("收款信息无对应创建组织（行政组织），请联系管理员设置。",
                    "EM-E-255705","fi-er-formplugin", new Object[0]), MessageTypes.Permission,
                    new ConfirmCallBackListener("ok",this));
            return;//为空，直接返回
        }
        // Payer and outpayer are locked only when all three hold: the org's parameter is "1", the
        // app id is one of the four listed (case ignored), and the record is for an employee.
        String ispersonalaccount = SystemParamterUtil.getIspersonalaccount(ErCommonUtils.getPk(createOrg));
        //若公务卡是直连，若是员工报销
        if(StringUtils.equals(ispersonalaccount, "1")
        		&& StringUtils.equalsAnyIgnoreCase(appid, "tra","exp","cexp","dhc")
        		&& (Boolean)getModel().getValue("isemployee")){
        	//个人账户直连且收款人为员工时，禁用收款人
        	getView().setEnable(Boolean.valueOf(false), new String[]{"payer"});
        	getView().setEnable(Boolean.valueOf(false), new String[]{"outpayer"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        IDataModel dataModel = this.getModel();
        /*
         * 获取当前用户Id，若该用户为员工，则根据当前登录用户id，获取所属公司，默认填入创建组织中，由于直连公务卡中创建组织和收款组织
		 * 存在差异，所以为当前选择公司，若该用户于公司下，则默认带出使用用户=当前登录用户，使用组织为当前使用组织
         */
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        // The creator is always the current user on a new record. Save later compares against it
        // to decide who may edit.
        dataModel.setValue("creator_id",currentUserID);
        RequestContext requestContext = RequestContext.get();
        // getCreateOrgId falls back from the user's company, to the user's main org, to the
        // context org. This is the default that the parent-page cache below may override.
        Long createOrgId = getCreateOrgId(currentUserID);
        //为使用组织默认带入财务组织
        Long useOrgId = CoreBaseBillServiceHelper.getAccountOrgId(createOrgId, Boolean.FALSE);
        // If no accounting org is found for the creating org, the using org falls back to a
        // default root org.
        if(useOrgId == null){
        	useOrgId = OrgRootOrgUtil.getDefaultRootOrgId(15L);
        }
        //从参数的角度判断是否是差旅，公务卡，这块应该写成公用方法
        String appNum = getView().getFormShowParameter().getAppId();
        if( StringUtils.isBlank(appNum)){//为空的时候默认是费用申请
        	appNum = "em";
        }
        String createOrg = null;
        String useOrg = null;
        // This is a substring test, so any app id that contains "em", "kdem" or "dhc" reads org
        // ids from the parent list page cache. For example "kdem" and the blank default "em"
        // match, "tra" does not.
        if( StringUtils.containsAny(appNum,"em","kdem","dhc")){
            //创建组织和使用组织从父页面的缓存中取值
            IFormView payeerListView = getView().getParentView();
            if(payeerListView != null){
                createOrg = payeerListView.getPageCache().get("payeecreateorg");
                useOrg = payeerListView.getPageCache().get("payeeuseorg");
            }
            // An empty cache entry keeps the computed default, so the parent page only has to
            // cache the org it wants to force.
            if(!StringUtils.isEmpty(createOrg)){
                createOrgId = Long.valueOf(createOrg);
            }
            if(!StringUtils.isEmpty(useOrg)){
            	useOrgId = Long.valueOf(useOrg);
            }
        }
        getModel().setValue("createorg",createOrgId);
        // The using org is written only in this mode and only when it is neither null nor 0;
        // otherwise the field keeps whatever the model started with.
        if(ErCommonUtils.isXkModeType() && useOrgId != null && useOrgId != 0){
        	//行支模式下且使用组织不为空，才赋值使用组织
        	getModel().setValue("useorg", useOrgId);
        }
        /*
         * 如当前该登录用户是员工，则收款人默认为本人
         */
        DynamicObject payer = (DynamicObject) dataModel.getValue("payer");
        // This cast assumes "isemployee" always holds a Boolean on a new record.
        boolean isemployee = (Boolean)dataModel.getValue("isemployee");
        if(payer == null && isemployee){
            // The filter covers users in the creating org and its sub-orgs, narrowed to the
            // current user's id. The current user becomes the payer if that query finds them, or
            // if segregation is off.
            boolean isDataSegregation = ErStdConfig.getPayeerDataSegregation();
            //获取当前用户是否为可选人
            QFilter qFilter = OrgServiceHelper.getAllSubOrgWithExcludePatternFilter(createOrgId);
            qFilter.and("id", "=",  Long.valueOf(requestContext.getUserId()));
            boolean exists = QueryServiceHelper.exists("bos_user", new QFilter[]{ qFilter });
            if(exists || !isDataSegregation){
                dataModel.setValue("payer",requestContext.getUserId());
                // The payer is read back from the model because setValue was given only an id, and
                // the model holds the loaded base-data object whose name is copied.
                dataModel.setValue("outpayer",((DynamicObject) dataModel.getValue("payer")).get("name"));
                dataModel.setValue("payeraccountname",((DynamicObject) dataModel.getValue("payer")).get("name"));
            }
        }else if(payer != null && isemployee){
            // A payer already filled, for example by the parent page, still needs its name copied
            // into outpayer.
            dataModel.setValue("outpayer",((DynamicObject) dataModel.getValue("payer")).get("name"));
        }
    }

    /**
     * A 0 from the main-org lookup is treated as "no org", in which case the org of the current
     * request context is used.
     */
    private Long getCreateOrgId(Long currentUserID) {
        Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
        if (createOrgId == null) {
            createOrgId = UserServiceHelper.getUserMainOrgId(currentUserID);
            if (createOrgId == 0) {
                createOrgId = RequestContext.get().getOrgId();
            }
        }
        return createOrgId;
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    	//为创建组织默认赋值，默认为当前用户所属公司
    	Long currentUserID = CommonServiceHelper.getCurrentUserID();
    	// A copied record does not keep the source's creating org. It is reset to the current
    	// user's company, the same default a new record gets.
    	Long createOrgId =  getCreateOrgId(currentUserID);
    	getModel().setValue("createorg",createOrgId);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propName = propertyChangedArgs.getProperty().getName();
        ChangeData[] valueSet = propertyChangedArgs.getChangeSet();
        // Only the first change row is read, so the logic assumes single-row header fields.
        Object propValue = valueSet[0].getNewValue();
        IDataModel dataModel = this.getModel();
        switch (propName) {
            case "payer":
                DynamicObject payer = (DynamicObject)propValue;
                boolean isemployee = (Boolean)getModel().getValue("isemployee");
                // For employees the payee and account names follow the chosen user's name; for
                // outside payees they follow outpayer instead.
                if(payer != null && isemployee){
                    dataModel.setValue("outpayer",payer.get("name"));
                    dataModel.setValue("payeraccountname",payer.get("name"));
                }
                break;
            case "isemployee":
                boolean isEmpoloyee = false;
                if (propValue != null) {
                    isEmpoloyee = (Boolean)propValue;
                }
                // A null new value counts as "not an employee" and goes down the clearing branch.
                if (isEmpoloyee) {
                    RequestContext requestContext = RequestContext.get();
                    
                    Object value = this.getModel().getValue("createorg");
                    // Leaving the switch here also skips the payeraccountname reset at the end of
                    // this case.
                    if(value == null){
                        break;
                    }
                    boolean isDataSegregation = ErStdConfig.getPayeerDataSegregation();
                    QFilter qFilter = OrgServiceHelper.getAllSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(value));
                    qFilter.and("id", "=",  Long.valueOf(requestContext.getUserId()));
                    boolean exists = QueryServiceHelper.exists("bos_user", new QFilter[]{ qFilter });
                    // This mirrors the default in afterCreateNewData, but uses the current
                    // creating org value instead of the computed default.
                    if(exists || !isDataSegregation){
                        dataModel.setValue("payer",requestContext.getUserId());
                        dataModel.setValue("outpayer",((DynamicObject) dataModel.getValue("payer")).get("name"));
                    }
                    //若公务卡个人账户直连，和收款人为员工，那么收款名称动态加载
                    String ispersonalaccount = SystemParamterUtil.getIspersonalaccount(ErCommonUtils.getPk(value));//公务卡个人账户直连参数：是
                    String appid = getView().getFormShowParameter().getAppId();//当前单据的入口
                    //若公务卡是直连，若是员工报销
                    if(StringUtils.equals(ispersonalaccount, "1")
                    		&& StringUtils.equalsAnyIgnoreCase(appid, "tra","exp","cexp","dhc")){
                    	//个人账户直连且收款人为员工时，禁用收款人
                    	getView().setEnable(Boolean.valueOf(false), new String[]{"payer"});
                    	getView().setEnable(Boolean.valueOf(false), new String[]{"outpayer"});
                    }
                } else {
                    // Switching to a non-employee clears payer and outpayer and re-enables both,
                    // undoing any lock set when the flag was on.
                    this.getModel().setValue("outpayer", "");
                    this.getModel().setValue("payer", null);
                    getView().setEnable(Boolean.valueOf(true), new String[]{"payer"});
                    getView().setEnable(Boolean.valueOf(true), new String[]{"outpayer"});
                }
                // This runs on both branches, so the account name is always cleared when the flag
                // flips and createorg is set.
                this.getModel().setValue("payeraccountname","");//员工选择切换的时候清空名称
                break;
            case "payeraccount"://收款账户，过滤空格
                if (propValue != null) {
                    // All whitespace is removed, for example "6222 0000 1111" becomes
                    // "622200001111". Running it again on a stripped value leaves it the same.
                    this.getModel().setValue("payeraccount", propValue.toString().replaceAll("\\s", ""));
                }
                break;
            case "outpayer":
                boolean isemployee1 = (Boolean)getModel().getValue("isemployee");
                // For non-employees the account name mirrors the typed outside-payer name; for
                // employees the payer case sets it instead.
                if(!isemployee1){//若选择的非员工，那么名称和外部收款人一致
                    getModel().setValue("payeraccountname", propValue);
                }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate source = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        // All checks run and may each show a message. The cancel flag is applied once at the end,
        // so one failure is enough to stop the save.
        boolean cancel = false;
        switch (operateKey){
            case "save":
            	IDataModel model = this.getModel();
            	//保存时，根据参数决定币别是否必录
            	DynamicObject createorg = (DynamicObject)model.getValue("createorg");
            	// Without a creating org the parameter counts as "0", so currency is then not
            	// required.
            	String isgetaccountcurrency = "0";
            	if(createorg != null){
            		isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)createorg.getPkValue());
            	}
            	if("1".equals(isgetaccountcurrency)){
            		Object value = model.getValue("currency");
	            	if(value == null){
	            		getView().showTipNotification(ResManager.loadKDString("收款分录是否取账户币种值为是，请输入“币种”。", "PayeeEdit_5", "fi-er-formplugin",new Object[0]) );
	                    cancel = true;
	            	}
            	}
                //是员工但收款人为空，那么收款人即当前用户
                DynamicObject payer = (DynamicObject)model.getValue("payer");
                String outpayer = (String )model.getValue("outpayer");
                boolean isemployee = (Boolean)model.getValue("isemployee");
                if(isemployee && payer == null){
                    // The local payer variable still holds the null read above. The permission
                    // block further down is therefore skipped for a payer filled in here.
                    model.setValue("payer", CommonServiceHelper.getCurrentUserID());
                }
                //校验：如果收款信息开启了“授权使用”，则需要必填使用人
                boolean isshare = (Boolean) model.getValue("isshare");
                DynamicObjectCollection userid = (DynamicObjectCollection) model.getValue("userid");
                // A null collection skips the check; only an existing but empty user list blocks
                // the save.
                if(isshare && userid != null && userid.isEmpty()){
                	getView().showErrorNotification(ResManager.loadKDString("收款信息若打开“授权使用”开关，则需指定使用人。",
                			"PayeeEdit_0",
                			"fi-er-formplugin", new Object[0]));
                	cancel = true;
                }

                if(!isemployee && StringUtils.isEmpty(outpayer)){
                	getView().showTipNotification(ResManager.loadKDString("请填写收款人。", "PayeeEdit_1", "fi-er-formplugin", new Object[0]) );// 为空提示信息
                    cancel = true;
                }
                //对权限进行校验
                String appId = getView().getFormShowParameter().getAppId();
                // Permission checks run only when a payer was already present before this save.
                if(payer != null){
                    Long payerId = (Long)payer.getPkValue();//数据库中保存的收款人
                    Long creatorId = (Long)model.getValue("creator_id");//创建人
                    //只有创建人或收款人本人可以修改
                    Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
                    boolean isdefault = (boolean) getModel().getValue("isdefault");
                    // When neither the creator nor the payer is the current user, the save is
                    // blocked only in the full app. When the current user is the creator but not
                    // the payer and the record is default, the save is blocked if the payer has
                    // another default record (this record's id is excluded).
                    if(!creatorId.equals(currentUserId) && !payerId.equals(currentUserId)){
                        if ( CommonServiceHelper.isFullApp(appId)){
                            getView().showErrorNotification(ResManager.loadKDString("只有本人或本人维护的账号才能进行修改。",
                                    "PayeeEdit_3",
                                    "fi-er-formplugin", new Object[0]));
                            cancel = true;
                            break;
                        }
                    }else if(isdefault && !payerId.equals(currentUserId)){
                    	//校验收款人是否已存在其他默认收款信息
                        List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, this.getModel().getDataEntity().getPkValue(),false);
                        if(!defaultAccounts.isEmpty()){
                            getView().showErrorNotification(ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。",
                                    "PayeeEdit_2",
                                    "fi-er-formplugin", new Object[0]));
                            cancel = true;
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // A non-save operation leaves cancel false, so this call never blocks other operations.
        beforeDoOperationEventArgs.setCancel(cancel);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // Filtering applies only to the payer field and only when the segregation switch is on;
        // otherwise the F7 opens unfiltered.
        boolean isDataSegregation = ErStdConfig.getPayeerDataSegregation();
        // 判断是否是员工信息字段以及是否参数设置为设置员工可选为当前登录人及下属的人员
        if(evt.getProperty().getName().equals("payer") && isDataSegregation){
            DynamicObject company = (DynamicObject)this.getModel().getValue("createorg");
            if(company == null){return;}
            Long id = ErCommonUtils.getPk(company);
            QFilter qFilter = OrgServiceHelper.getAllSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
            ListShowParameter cardF7Param = (ListShowParameter)evt.getFormShowParameter();
            // The org tree opens at the creating org only for a real id; a null or 0 id leaves the
            // tree's default root.
            if(id != null && id != 0){
            	evt.getFormShowParameter().setCustomParam("initRootOrgId", id);//f7基础资料初始化组织架构
            	evt.getFormShowParameter().setCustomParam("initOrgId", id);
            }
            // The list shows only users of the creating org and its sub-orgs, the same scope used
            // when defaulting the payer.
            cardF7Param.getListFilterParameter().setFilter(qFilter);
            cardF7Param.setCustomParam("isIncludeAllSub",Boolean.TRUE);

        }
    }
}
