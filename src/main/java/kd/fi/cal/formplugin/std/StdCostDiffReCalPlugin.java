/*
 * Form plugin that narrows each base-data picker by the values already chosen, cascades clearing
 * and defaulting between fields, and writes an app log when the recal operation succeeds. The
 * chains run calorg to costaccount to period, and calorg to storageorgunit to warehouse.
 * beforeF7Select reads the upstream field to build a list filter, and propertyChanged resets or
 * defaults the downstream fields. registerListener must attach the picker listener before any
 * picker opens. afterCreateNewData seeds calorg and costaccount for a new form, and
 * afterDoOperation builds the log text from current model values through buildLogDescription and
 * getNames.
 */
package kd.fi.cal.formplugin.std;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.log.CalLogUtils;

/**
 * Listens to its own picker events, but registerListener hooks it to only six fields, so any other
 * field gets no filter from beforeF7Select.
 */
public class StdCostDiffReCalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field name; a field not matched here opens its picker with no added
        // filter.
        String key = e.getProperty().getName();
        if ("calorg".equals(key))
            beforeF7Select4Calorg(e);
        else if ("costaccount".equals(key))
            beforeF7Select4CostAccount(e);
        else if ("owner".equals(key))
            beforeF7Select4Owner(e);
        else if ("storageorgunit".equals(key))
            beforeF7Select4Storageorg(e);
        else if ("warehouse".equals(key))
            beforeF7Select4Warehouse(e);
        else if ("materialfrom".equals(key))
            beforeF7Select4Mulmaterial(e);

    }

    /**
     * 仓库
     *
     * @param e
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        // Multi-select field: each element wraps the chosen organization in fbasedataid.
        DynamicObjectCollection sous = (DynamicObjectCollection) getModel().getValue("storageorgunit");
        // Seed filter on id -1, kept when no storage organization is chosen, so the warehouse list
        // is narrowed to that id instead of being left open.
        QFilter q = new QFilter("id", "=", -1L);
        if (sous != null && sous.size() > 0) {
            // A set merges warehouses shared by several organizations, e.g. ids {5,6} and {6,7}
            // give {5,6,7}.
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : sous) {
                // Warehouses are looked up by each organization's number, not by its id.
                Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid").getString("number"));
                for (long id : warehouseIds) {
                    set.add(id);
                }
            }
            q = new QFilter("id", "in", set);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 库存组织
     *
     * @param e
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        // Storage organizations are limited to those OrgHelper returns for the chosen accounting
        // organization; with none chosen the id -1 seed stays.
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 货主
     *
     * @param e
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        // Owners come from the chosen cost account through AccountingSysHelper; with no account
        // only the id -1 seed applies.
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null)
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 成本账簿
     *
     * @param e
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Cost accounts are matched on their calorg field against the chosen organization's
        // primary key.
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null)
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 核算组织
     *
     * @param e
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // The user id comes as a string from the request context and must parse as a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // If the permission helper returns null, no filter is set and the picker shows its default
        // list; an empty list still yields an in-filter.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_balance_recal", "4730fc9f000025ae");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

        }
    }

    private void beforeF7Select4Mulmaterial(BeforeF7SelectEvent e) {
        // Materials are limited to rows with status C that are enabled; this filter does not
        // depend on any other field.
        QFilter q = new QFilter("status", "=", "C");
        q.and("enable", "=", Boolean.TRUE);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Cascades from the changed field to the fields that depend on it; each handler reads the
        // new value back from the model.
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            costAccountChanged();
        } else if ("materialfrom".equals(key))
            materialChanged();
        else if ("calorg".equals(key))
            calOrgChanged();
        else if ("storageorgunit".equals(key))
            storageOrgChanged();
    }

    private void storageOrgChanged() {
        // Warehouse choices were filtered by the old storage organizations, so they are cleared.
        getModel().setValue("warehouse", null);

    }

    private void calOrgChanged() {
        // Storage organizations belong to the old accounting organization, so they are cleared
        // whatever the new value is.
        getModel().setValue("storageorgunit", null);

        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        if (calOrg == null)
            getModel().setValue("costaccount", null);
        else {
            // Defaults the cost account to the one OrgHelper finds for the organization, set by
            // id; with none found the field is cleared.
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null)
                getModel().setValue("costaccount", costAccount.getLong("id"));
            else
                getModel().setValue("costaccount", null);

        }

    }

    private void materialChanged() {
        DynamicObjectCollection coll = (DynamicObjectCollection) getModel().getValue("materialfrom");
        // A to-bound is kept only with at most one start material: with zero or one, materialto
        // stays editable; with two or more, or a null collection, it is cleared and locked, which
        // buildLogDescription relies on when it reads the range.
        if (coll != null && coll.size() <= 1) {
            getView().setEnable(Boolean.TRUE, new String[]{"materialto"});
        } else {
            getModel().setValue("materialto", null);
            getView().setEnable(Boolean.FALSE, new String[]{"materialto"});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners must be attached here, before any picker opens; each named control is cast to
        // BasedataEdit.
        addF7Listener(this, "costaccount", "calorg", "owner", "storageorgunit", "warehouse", "materialfrom");
    }

    /**
     * Controls that getControl returns as null are skipped; a control of another type would fail
     * the cast.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int i = 0;
        for (int len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    private void costAccountChanged() {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        if (costAccount == null) {
            getModel().setValue("period", null);
        } else {
            // Period defaults to the current period of the new cost account, stored by primary
            // key; a null period clears the field.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            getModel().setValue("period", (period == null) ? period : period.getPkValue());
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // getOrgId is cast to Long, and the helper's result is used only when it is neither null
        // nor zero.
        Long userOrgId = (Long) RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), userOrgId, "cal_purrpricediff_recal", "4730fc9f000025ae");
        if (calOrgId != null && calOrgId.longValue() != 0L) {
            getModel().setValue("calorg", calOrgId);

            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
                // Called directly so the period is filled in for the new form together with the
                // cost account.
                costAccountChanged();
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Owner, storage organization and warehouse are hidden on each bind, yet
        // buildLogDescription still reads them.
        getView().setVisible(Boolean.FALSE, new String[]{"owner", "storageorgunit", "warehouse"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Logs only after a successful recal; calorg is read by id without a null check, so it
        // must be set when the operation runs.
        if ("recal".equals(key) && e.getOperationResult().isSuccess()) {
            DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
            StringBuilder description = new StringBuilder();
            // The description is filled in place; the builder this returns is not used.
            buildLogDescription(description);
            description.append(ResManager.loadKDString("标准成本差异余额重算成功", "BalanceReCalPlugin_9", "fi-cal-formplugin", new Object[0]));
            CalLogUtils.addLog(CalLogUtils.buildCalAppLog("cal_balance_recal",
                    ResManager.loadKDString("标准成本差异余额重算", "BalanceReCalPlugin_10", "fi-cal-formplugin", new Object[0]),
                    description.toString(), calOrg.getLong("id")));
        }
    }

    private StringBuilder buildLogDescription(StringBuilder description) {
        // Cap on how many entries per field are written before an ellipsis is added.
        int maxSize = 10;


        // Cost account and period are read without null checks, so both must be set when this
        // runs.
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        description.append(ResManager.loadKDString("成本账簿", "BalanceReCalPlugin_2", "fi-cal-formplugin", new Object[0]))
                .append('【').append(costAccount.getString("name")).append('】');

        DynamicObject period = (DynamicObject) getModel().getValue("period");
        description.append(ResManager.loadKDString("会计期间", "HomePlugin_30", "fi-cal-formplugin", new Object[0]))
                .append('【').append(period.getString("name")).append('】');


        if (((DynamicObjectCollection) getModel().getValue("owner")).size() > 0)
            (description.append(ResManager.loadKDString("货主", "BalanceReCalPlugin_3", "fi-cal-formplugin", new Object[0]))
                    .append('【')).append(getNames("owner", "name", maxSize)).append('】');

        if (((DynamicObjectCollection) getModel().getValue("storageorgunit")).size() > 0)
            (description.append(ResManager.loadKDString("库存组织", "BalanceReCalPlugin_4", "fi-cal-formplugin", new Object[0]))
                    .append('【')).append(getNames("storageorgunit", "name", maxSize)).append('】');

        if (((DynamicObjectCollection) getModel().getValue("warehouse")).size() > 0) {
            if (((DynamicObjectCollection) getModel().getValue("storageorgunit")).size() > 0)
                (description.append(ResManager.loadKDString("库存组织", "BalanceReCalPlugin_4", "fi-cal-formplugin", new Object[0]))
                        .append('【')).append(getNames("storageorgunit", "name", maxSize)).append('】');
            (description.append(ResManager.loadKDString("仓库", "BalanceReCalPlugin_5", "fi-cal-formplugin", new Object[0]))
                    .append('【')).append(getNames("warehouse", "name", maxSize)).append('】');
        }


        DynamicObjectCollection materialFroms = (DynamicObjectCollection) getModel().getValue("materialfrom");
        // Two or more start materials are listed directly; materialChanged has locked and cleared
        // materialto in that case.
        if (materialFroms.size() > 1) {
            (description.append(ResManager.loadKDString("物料编号", "BalanceReCalPlugin_6", "fi-cal-formplugin", new Object[0]))
                    .append('【')).append(getNames("materialfrom", "number", maxSize)).append('】');

            (description.append(ResManager.loadKDString("物料名称", "BalanceReCalPlugin_7", "fi-cal-formplugin", new Object[0]))
                    .append('【')).append(getNames("materialfrom", "name", maxSize)).append('】');

        } else {
            boolean hasMaterial = false;
            // A condition that holds for any row, used as a base so the optional bounds can be
            // ANDed onto it.
            QFilter q = new QFilter("1", "=", Integer.valueOf(1));
            if (materialFroms.size() == 1) {
                // With one start material and a to-bound, the range runs from the start number to
                // the to-bound inclusive by string order, e.g. M01 to M05 selects M01 through M05.
                q.and(new QFilter("number", ">=", materialFroms.get(0).getDynamicObject("fbasedataid").getString("number")));
                hasMaterial = true;
            }
            DynamicObject materialTo = (DynamicObject) getModel().getValue("materialto");
            if (materialTo != null) {
                q.and("number", "<=", materialTo.getString("number"));
                hasMaterial = true;
            }
            // With neither a start nor an end material, no material text is written at all.
            if (hasMaterial)
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material", "id,number,name", q.toArray(), null)) {
                    String names = "", numbers = "";
                    StringBuilder nameBuilder = new StringBuilder(32), numbersBuilder = new StringBuilder(32);
                    int i = 0;
                    for (Row row : dataSet) {
                        // Only the first maxSize rows are taken, in the order the data set yields
                        // them.
                        if (i >= maxSize)
                            break;
                        nameBuilder.append(row.getString("name"));
                        nameBuilder.append(',');

                        numbersBuilder.append(row.getString("number"));
                        numbersBuilder.append(',');
                        i++;
                    }
                    // The trailing comma is cut off only when at least one row was read, so an
                    // empty range writes empty brackets.
                    if (nameBuilder.length() > 0) {
                        names = nameBuilder.substring(0, nameBuilder.length() - 1);
                    }
                    if (numbersBuilder.length() > 0) {
                        numbers = numbersBuilder.substring(0, numbersBuilder.length() - 1);
                    }
                    // The ellipsis is added once maxSize rows were taken, e.g. ten of ten, even if
                    // no more rows remain.
                    if (i >= maxSize) {
                        names = names + "。。。";
                        numbers = numbers + "。。。";
                    }
                    (description.append(ResManager.loadKDString("物料编号", "BalanceReCalPlugin_6", "fi-cal-formplugin", new Object[0]))
                            .append('【')).append(numbers).append('】');

                    (description.append(ResManager.loadKDString("物料名称", "BalanceReCalPlugin_7", "fi-cal-formplugin", new Object[0]))
                            .append('【')).append(names).append('】');
                }
        }
        return description;
    }

    /**
     * Joins a field of up to maxSize elements of a multi-select column with commas; callers use it
     * only for a non-empty collection, since the last character is cut off unconditionally.
     */
    private String getNames(String col, String field, int maxSize) {
        DynamicObjectCollection colls = (DynamicObjectCollection) getModel().getValue(col);
        String names = "";
        StringBuilder nameBuilder = new StringBuilder(32);
        int i = 0;
        for (DynamicObject info : colls) {
            if (i >= maxSize)
                break;
            // Each element wraps the chosen record in fbasedataid; field picks name or number from
            // that record.
            nameBuilder.append(info.getDynamicObject("fbasedataid").getString(field));
            nameBuilder.append(',');
            i++;
        }
        names = nameBuilder.substring(0, nameBuilder.length() - 1);
        if (i >= maxSize)
            names = names + "。。。";
        return names;

    }
}
