/*
 * The mobile detail page of one row of the bill that opened it (ExpenseEntryMobPlugin): an expense
 * row (er_reimburse_expense_mb, er_pub_reim_expense_mb, er_loan_expense_entry) or an asset row
 * (er_pub_reim_assetentry_mb). The page's fields named like its custom params take the params'
 * values (currency, cost company, company, ...). Opened for a row (params "entryedit" and
 * "index"), the page holds that row's values; opened by an add button, a new expense row starts in
 * the bill currency and cost company. Its OK button writes the page's fields into that row of the
 * bill through the bill's model, adding the row for an add, and closes the page; the bill's
 * closedCallBack then recomputes its amounts.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 移动端-费用明细/资产信息录入页面插件
 */
public class ExpenseEntryDetailMobPlugin extends AbstractMobBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = getModel();
		FormShowParameter parameter = getView().getFormShowParameter();
		model.beginInit();
		// 传入参数带入同名字段
		parameter.getCustomParams().forEach((key, value) -> {
			if (model.getProperty(key) != null) {
				model.setValue(key, value);
			}
		});
		if (Boolean.TRUE.equals(parameter.getCustomParam("entryedit"))) {
			// 编辑：显示分录行的值
			DynamicObject row = getParentModel().getEntryRowEntity(getEntryKey(), (Integer) parameter.getCustomParam("index"));
			for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
				if (isRowField(row, property.getName())) {
					model.setValue(property.getName(), row.get(property.getName()));
				}
			}
		} else if (model.getProperty("entrycurrency") != null) {
			// 新增：默认本位币、费用承担公司
			model.setValue("entrycurrency", model.getValue("currency"));
			model.setValue("entrycostcompany", model.getValue("costcompany"));
		}
		model.endInit();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		switch (e.getProperty().getName()) {
		case "expenseamount":
			// 核定金额默认取报销金额
			model.setValue("expeapproveamount", model.getValue("expenseamount"));
			break;
		case "expeapproveamount":
		case "exchangerate":
			// 核定金额（单据币）按汇率折算
			AmountUtils.refreshCurrAmount(model, (BigDecimal) model.getValue("expeapproveamount"),
					"expeapprovecurramount", "exchangerate", "expquotetype", -1);
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Control) evt.getSource()).getKey())) {
			// 写回单据分录（新增时增行），关闭页面后单据刷新金额
			IDataModel parentModel = getParentModel();
			String entryKey = getEntryKey();
			FormShowParameter parameter = getView().getFormShowParameter();
			int index = Boolean.TRUE.equals(parameter.getCustomParam("entryedit"))
					? (Integer) parameter.getCustomParam("index") : parentModel.createNewEntryRow(entryKey);
			DynamicObject row = parentModel.getEntryRowEntity(entryKey, index);
			for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
				if (isRowField(row, property.getName())) {
					parentModel.setValue(property.getName(), getModel().getValue(property.getName()), index);
				}
			}
			getView().close();
		}
	}

	private IDataModel getParentModel() {
		return getView().getParentView().getModel();
	}

	/** 资产信息页面对应资产分录，其余对应费用明细 */
	private String getEntryKey() {
		return "er_pub_reim_assetentry_mb".equals(getView().getFormShowParameter().getFormId()) ? "assetentry"
				: "expenseentryentity";
	}

	/** A field of the row other than its id. */
	private static boolean isRowField(DynamicObject row, String name) {
		return !"id".equals(name) && row.getDataEntityType().getProperties().containsKey(name);
	}
}
