/*
 * Page behaviour for the plain cost record list. It keeps the caption and hides no buttons or
 * columns. Its orgs are those where the current user holds the cost record view permission, and
 * its default filter keeps only the given cost accounts.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.PermissionHelper;

/**
 * 普通的成本记录列表：不改标题，不隐藏按钮与列，组织范围为用户有成本记录查看权限的组织
 */
public class CommonCostRecordPageHelper implements ICostRecordPageHelper {

    private static final String ENTITY = "cal_costrecord";
    /**
     * Permission item id passed with the entity when looking up the user's permitted orgs.
     */
    private static final String PERM_VIEW = "47150e89000000ac";

    @Override
    public String getCaption() {
        // Null tells the caller to keep the existing caption.
        return null;
    }

    @Override
    public List<Long> getAllPermOrgs() {
        return PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(), ENTITY, PERM_VIEW);
    }

    @Override
    public QFilter getDefaultListFilter(List<Long> costAccountIds) {
        return new QFilter("costaccount", "in", costAccountIds);
    }

    @Override
    public String[] getHideButtonNames() {
        // Empty arrays mean no buttons and no columns are hidden.
        return new String[0];
    }

    @Override
    public String[] getHideColNames() {
        return new String[0];
    }
}
