/*
 * Lists the posts of an organisation tree as rows of user and department, preselects the users the
 * caller already chose, and on OK hands the chosen rows back to the parent page.
 * afterCreateNewData fills the entry first, afterBindData then selects rows in the bound grid, and
 * click reads that grid selection.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 按组织选人（移动端）：列出组织 orgId（为 0 时公司 companyId）及其下级组织的人员任职，已选人员标记；
 * 确定后返回所选人员及任职部门 [{id, dptId}]。
 */
public class OrgUserSelectMobPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    /** One row per post (user and dept) in the org and the orgs below it. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Long orgId = ErCommonUtils.getPk(parameter.getCustomParam("orgId"));
        // A missing or zero orgId falls back to companyId. For example, orgId 0 with companyId 100
        // makes 100 the root.
        Long rootId = orgId == null || orgId == 0L ? ErCommonUtils.getPk(parameter.getCustomParam("companyId")) : orgId;
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(rootId), true);
        IDataModel model = getModel();
        // Each user is queried together with its post department, so a user holding posts in two
        // listed departments gets two rows.
        for (DynamicObject post : QueryServiceHelper.query("bos_user", "id, entryentity.dpt as dpt",
                new QFilter[]{new QFilter("entryentity.dpt", "in", orgIds)})) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("user", post.get("id"), row);
            model.setValue("dpt", post.get("dpt"), row);
        }
    }

    /** The users already selected (selectedUserIds) are marked: their rows are selected. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // selectedUserIds is read as a list of Long and compared with the primary key of each
        // row's user.
        List<Long> selectedUserIds = getView().getFormShowParameter().getCustomParam("selectedUserIds");
        IDataModel model = getModel();
        EntryGrid grid = getControl("entryentity");
        // Rows are matched by user id alone, so every post row of an already selected user is
        // selected.
        grid.selectRows(IntStream.range(0, model.getEntryRowCount("entryentity"))
                .filter(row -> selectedUserIds.contains(ErCommonUtils.getPk(model.getValue("user", row)))).toArray());
    }

    /** OK returns the selected rows as [{id, dptId}]; with no row selected it returns nothing. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int[] rows = ((EntryGrid) getControl("entryentity")).getSelectRows();
        // With nothing selected, no data goes back to the parent, but the page still closes below.
        if (rows.length > 0) {
            JSONArray users = new JSONArray();
            for (int row : rows) {
                JSONObject user = new JSONObject();
                user.put("id", ErCommonUtils.getPk(getModel().getValue("user", row)));
                user.put("dptId", ErCommonUtils.getPk(getModel().getValue("dpt", row)));
                users.add(user);
            }
            getView().returnDataToParent(users);
        }
        getView().close();
    }
}
