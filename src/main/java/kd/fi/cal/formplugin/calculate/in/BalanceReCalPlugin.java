/*
 * Drives the balance recalculation form. It narrows each selector's choices to what the chosen
 * cost accounts allow, and it shows, hides or clears dependent fields as the user edits. After a
 * successful recal operation it writes an application log entry. The cost account field is the
 * root of the shared state: the storage org and owner selectors throw when it is empty, the period
 * filter needs exactly one account, and choosing several accounts leaves the calculation type
 * combo with only the material option. Listeners are attached in registerListener, selector
 * filters are applied in beforeF7Select, and field cascades start from propertyChanged.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.log.CalLogUtils;

/**
 * 余额重算功能
 * 
 */
public class BalanceReCalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys of the form model; the period, cost account, storage org, warehouse, owner and
     * material keys also name the selector controls handled in beforeF7Select.
     */
    private String PERIOD = "period";

    private String COSTACCOUNT = "costaccount";

    private String STORAGEORG = "storageorgunit";

    private String WAREHOUSE = "warehouse";

    private String OWNER = "owner";

    private String MATERIALFROM = "materialfrom";

    private String MATERIALTO = "materialto";

    /**
     * Key of the multi-select calculation type; its value is tested with contains against the
     * single-letter codes below, so one value can hold several codes at once.
     */
    private String CALTYPE = "caltype";

    /**
     * 指定货主核算方式
     */
    private String TYPE_OWNER = "A";

    /**
     * 指定组织库存核算方式
     */
    private String TYPE_STORAGEORG = "B";

    /**
     * 指定仓库核算方式
     */
    private String TYPE_WAREHOUSE = "C";

    /**
     * 指定物料核算方式
     */
    private String TYPE_MATERIAL = "D";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Routes the selector event by the name of the field being opened; both material bounds
        // share one filter, and a field with no branch here opens without a filter from this
        // class.
        String key = e.getProperty().getName();

        if (OWNER.equals(key)) { // 货主

            beforeF7Select4Owner(e);

        } else if (STORAGEORG.equals(key)) {  // 组织库存组织

            beforeF7Select4Storageorg(e);

        } else if (WAREHOUSE.equals(key)) { // 仓库

            beforeF7Select4Warehouse(e);

        } else if (MATERIALFROM.equals(key)) { // 选择多个物料

            beforeF7Select4Mulmaterial(e);
        } else if (MATERIALTO.equals(key)) { // 选择多个物料

            beforeF7Select4Mulmaterial(e);
        } else if (PERIOD.equals(key)) {

            beforeF7Select4Period(e);

        } else if (COSTACCOUNT.equals(key)) {

            beforeF7Select4Costacc(e);
        }
    }

    /**
     * Offers only cost accounts that appear as enabled entries in cal_sysctrlentity records, and,
     * when the user lacks permission on all orgs, only those whose calorg is among the permitted
     * orgs.
     */
    private void beforeF7Select4Costacc(BeforeF7SelectEvent e) {

        List<Long> orgs = getAllPermOrgs();
        DynamicObjectCollection sysEntitys = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount", new QFilter[] { new QFilter("entry.isenabled", "=", true) });
        // A set drops duplicate account ids that several enabled entries may share.
        Set<Long> costaccSet = new HashSet<>(32);

        for (DynamicObject sysEntity : sysEntitys) {

            costaccSet.add(sysEntity.getLong("entry.costaccount"));
        }

        QFilter accFilter = new QFilter("id", "in", costaccSet);

        // A null list from getAllPermOrgs means permission on every org, so no org condition is
        // added.
        if (orgs != null) {

            accFilter.and(new QFilter("calorg", "in", orgs));
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(accFilter);
    }

    /**
     * Asks the permission service which orgs the current user may use for the cal_balance_recal
     * form in the cal app; it returns the permitted org ids, or null when the user has permission
     * on all orgs, which callers must treat as no restriction rather than as no orgs.
     */
    private List<Long> getAllPermOrgs() {

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs =
                PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_balance_recal",
                        "4730fc9f000025ae");

        if (!rs.hasAllOrgPerm()) {

            return rs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * Restricts periods only when exactly one cost account is chosen, using the helper's
     * next-period filter for that account; with no account or several accounts, the list opens
     * without this filter.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {

        DynamicObjectCollection costAccs =
                (DynamicObjectCollection) this.getModel().getValue(COSTACCOUNT);

        if (costAccs != null && costAccs.size() == 1) {

            DynamicObject costAcc = costAccs.get(0).getDynamicObject("fbasedataid");

            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAcc);

            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {

        // With several cost accounts no filter is set; otherwise the list is limited to the
        // warehouses that SCMHelper returns for the number of each selected storage org, merged
        // into one set.
        boolean costAccMul = isCostAccMul();
        if (!costAccMul) {
            DynamicObjectCollection sous =
                    (DynamicObjectCollection) this.getModel().getValue(STORAGEORG);
            // The default filter id = -1 matches nothing, so with no storage org picked the
            // warehouse list is empty.
            QFilter q = new QFilter("id", "=", -1L);
            if (sous != null && sous.size() > 0) {

                Set set = new HashSet();
                for (DynamicObject info : sous) {

                    Long[] warehouseIds =
                            SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid")
                                    .getString("number"));
                    // Each Long id is unboxed and then added to the set, which collects ids from
                    // all orgs without duplicates.
                    for (long l : warehouseIds) {
                        set.add(l);
                    }
                }
                q = new QFilter("id", "in", set);
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Requires at least one cost account and raises a business exception otherwise; with exactly
     * one account it limits storage orgs to those OrgHelper links to that account's calorg, and
     * with several it leaves the list unfiltered.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {

        DynamicObjectCollection costAccs =
                (DynamicObjectCollection) this.getModel().getValue(COSTACCOUNT);

        if (costAccs == null || costAccs.isEmpty()) {

            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CalRangePlugin_1",
                    "fi-cal-formplugin", new Object[0]));

        } else {
            if (costAccs.size() == 1) {
                DynamicObject costAcc = costAccs.get(0).getDynamicObject("fbasedataid");

                List<Long> list =
                        OrgHelper.getStorageOrgUnitByCalOrg(costAcc.getLong("calorg.id"));

                QFilter q = new QFilter("id", "in", list);
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(
                        q);
            }
        }
    }

    /**
     * Requires a cost account in the same way as the storage org selector; with exactly one
     * account, owners are limited to those AccountingSysHelper returns for that account id.
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {

        DynamicObjectCollection costAccs =
                (DynamicObjectCollection) this.getModel().getValue(COSTACCOUNT);
        if (costAccs == null || costAccs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CalRangePlugin_1",
                    "fi-cal-formplugin", new Object[0]));
        } else {
            if (costAccs.size() == 1) {
                DynamicObject costAccount = costAccs.get(0).getDynamicObject("fbasedataid");
                // Falls back to id = -1, which matches no owner, when the entry carries no account
                // object.
                QFilter q = new QFilter("id", "=", -1L);
                if (costAccount != null) {

                    q = new QFilter("id", "in",
                            AccountingSysHelper.getOwners(costAccount.getLong("id")));
                }
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(
                        q);
            }
        }
    }

    /**
     * Offers materials with status C that are enabled and not under control strategy 7, or else
     * any strategy 7 material whose create org is the user's current org.
     */
    private void beforeF7Select4Mulmaterial(BeforeF7SelectEvent e) {

        QFilter q = new QFilter("status", "=", "C");
        q.and(new QFilter("enable", "=", Boolean.TRUE));
        q.and(new QFilter("ctrlstrategy", "!=", '7'));
        Long userOrgId = RequestContext.get().getOrgId();
        QFilter orgFilter = new QFilter("createorg", "=", userOrgId);
        orgFilter.and(new QFilter("ctrlstrategy", "=", '7'));
        q.or(orgFilter);

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    public void propertyChanged(PropertyChangedArgs e) {

        // Dispatches by the key of the changed field to the cascade handlers below; keys without a
        // branch need no cascade.
        String key = e.getProperty().getName();

        if ("costaccount".equals(key)) { // 成本账簿

            costAccountChanged();

        } else if ("materialfrom".equals(key)) { // 物料

            materialChanged();

        } else if ("calorg".equals(key)) { // 核算组织

            calOrgChanged();

        } else if ("storageorgunit".equals(key)) { // 库存组织

            storageOrgChanged();

        } else if ("caltype".equals(key)) { // 核算类型

            calTypeChanged();
        }
    }

    /**
     * Rebuilds the visibility of the range fields from the selected calculation type codes. All
     * range fields are hidden first, then each code that is present shows its fields, and each
     * code that is absent clears their values so hidden ranges keep no old choices. Throws when no
     * cost account is chosen.
     */
    private void calTypeChanged() {

        DynamicObjectCollection costAccs =
                (DynamicObjectCollection) this.getModel().getValue(COSTACCOUNT);

        if (costAccs == null || costAccs.isEmpty()) {

            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CalRangePlugin_1",
                    "fi-cal-formplugin", new Object[0]));
        }

        String calType = (String) this.getModel().getValue(CALTYPE);

        this.getView().setVisible(Boolean.FALSE, new String[] { OWNER, STORAGEORG, WAREHOUSE,
                MATERIALFROM, MATERIALTO, "isconcurrency", "concurrency", "batchmatsize" });

        // An empty type leaves every range field hidden, and this early return also skips the
        // clearing below, so their values stay as they were.
        if (StringUtils.isEmpty(calType)) {
            return;
        }

        if (calType.contains(TYPE_OWNER)) {

            this.getView().setVisible(Boolean.TRUE, new String[] { OWNER });
        } else{

            this.getModel().setValue(OWNER, null);
        }

        // Storage org serves both B and C, since warehouses are filtered by storage org, so it is
        // cleared only when neither code is present; for example, type ',C,' skips this clearing
        // and the C branch below shows storage org together with warehouse.
        if (calType.contains(TYPE_STORAGEORG)) {

            this.getView().setVisible(Boolean.TRUE, new String[] { STORAGEORG });
        } else if (!calType.contains(TYPE_WAREHOUSE)) {

            this.getModel().setValue(STORAGEORG, null);
        }

        if (calType.contains(TYPE_WAREHOUSE)) {

            this.getView().setVisible(Boolean.TRUE, new String[] { WAREHOUSE, STORAGEORG });
        } else {
            // Repeats the B test so that storage org is kept when B is chosen without C.
            if(!calType.contains(TYPE_STORAGEORG)){
                this.getModel().setValue(STORAGEORG, null);
            }

            this.getModel().setValue(WAREHOUSE, null);
        }


        if (calType.contains(TYPE_MATERIAL)) {

            this.getView().setVisible(Boolean.TRUE,
                    new String[] { MATERIALFROM, MATERIALTO, "isconcurrency", "concurrency", "batchmatsize" });

            // With several cost accounts the concurrency settings stay hidden even for type D.
            if (costAccs.size() > 1) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[] { "isconcurrency", "concurrency", "batchmatsize" });
            }
        } else {
            // Types without D reset the concurrency settings to their defaults: off, 2 and 10.
            this.getModel().setValue(MATERIALFROM, null);
            this.getModel().setValue(MATERIALTO, null);

            this.getModel().setValue("isconcurrency", false);
            this.getModel().setValue("concurrency", 2);
            this.getModel().setValue("batchmatsize", 10);
        }
    }

    /**
     * True only when more than one cost account is selected; a null value or a single account
     * gives false.
     */
    private boolean isCostAccMul() {

        Object costacc = getModel().getValue(COSTACCOUNT);
        boolean costAccMul = false;
        if (costacc != null && ((DynamicObjectCollection) costacc).size() > 1) {

            costAccMul = true;
        }
        return costAccMul;
    }

    /**
     * A new storage org invalidates the warehouse choices, because the warehouse list is filtered
     * by storage org.
     */
    private void storageOrgChanged() {

        this.getModel().setValue(WAREHOUSE, null);
    }

    /**
     * Clears storage org, then sets cost account to the account OrgHelper finds for the new
     * calorg; it clears cost account when calorg is empty or has no account.
     */
    private void calOrgChanged() {

        this.getModel().setValue(STORAGEORG, null);

        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (calOrg == null) {
            this.getModel().setValue(COSTACCOUNT, null);

        } else {

            DynamicObject costAccount =
                    OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null) {
                long costAccountBookId =
                        costAccount.getLong("id");
                this.getModel().setValue(COSTACCOUNT, costAccountBookId);
            } else {
                this.getModel().setValue(COSTACCOUNT, null);
            }
        }
    }

    private void materialChanged() {

        // The upper bound works only as a range with a single lower-bound material; with several
        // materials, or a null value, materialto is cleared and disabled, while zero or one
        // material enables it.
        DynamicObjectCollection coll = (DynamicObjectCollection) this.getModel().getValue(MATERIALFROM);
        if(coll == null || coll.size() > 1){
                this.getModel().setValue(MATERIALTO, null);
                this.getView().setEnable(Boolean.FALSE,new String[]{MATERIALTO});
        } else{
            getView().setEnable(Boolean.TRUE, new String[]{MATERIALTO});
        }
    }

    public void registerListener(EventObject e) {

        super.registerListener(e);

        // Attaches this plugin as the selector listener of each listed field so that
        // beforeF7Select can filter it.
        this.addF7Listener(this, new String[] { COSTACCOUNT, "calorg", OWNER, STORAGEORG,
                WAREHOUSE, MATERIALFROM, PERIOD });
    }

    /**
     * Casts each named control to BasedataEdit and skips names with no control, so an absent field
     * does not stop the form setup.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {

        BasedataEdit f7 = null;

        for (int i = 0, len = f7Name.length; i < len; i++) {

            f7 = (BasedataEdit) this.getControl(f7Name[i]);

            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    /**
     * Restores the full calculation type options from the cal_balance_recal metadata, then adapts
     * to the number of accounts. No account clears the period and range fields. One account shows
     * the period, sets it to that account's current period and reruns calTypeChanged. Several
     * accounts hide the period, strip the owner, storage org and warehouse codes and offer only
     * the material option.
     */
    private void costAccountChanged() {

        DynamicObjectCollection costAccounts =
                (DynamicObjectCollection) getModel().getValue(COSTACCOUNT);


        MainEntityType entitytype =
                EntityMetadataCache.getDataEntityType("cal_balance_recal");

        // Rebuilding from metadata on each change restores the options removed by an earlier
        // multi-account selection.
        MulComboProp caltypeCombo = (MulComboProp) entitytype
                .getProperties().get(CALTYPE);
        List<ValueMapItem> itemList = caltypeCombo.getComboItems();
        List<ComboItem> itemlist = new ArrayList<>(16);

        for (ValueMapItem item : itemList) {
            itemlist.add(new ComboItem(item.getName(), item.getValue()));
        }
        ComboEdit co = (ComboEdit)this.getView().getControl(CALTYPE);
        co.setComboItems(itemlist);

        // Read before the value may change below; a type containing D shows the concurrency
        // settings.
        String caltype = (String)getModel().getValue(CALTYPE);
        if (caltype != null && caltype.contains("D")){
            this.getView().setVisible(Boolean.TRUE, new String[] { "isconcurrency", "concurrency", "batchmatsize" });
        }
        if (costAccounts == null || costAccounts.isEmpty()) {

            this.getModel().setValue(PERIOD, null);
            this.getModel().setValue(OWNER, null);
            this.getModel().setValue(STORAGEORG, null);
            this.getModel().setValue(WAREHOUSE, null);

        } else{
            if (costAccounts.size() == 1) {
                this.getView().setVisible(Boolean.TRUE, new String[] { PERIOD });
                this.getModel().setValue(PERIOD,
                        PeriodHelper.getCurrentPeriod(Long.valueOf(costAccounts.get(0)
                                .getDynamicObject("fbasedataid").getLong("id"))));

                // Reruns the calculation type cascade so that visibility matches the single
                // account.
                calTypeChanged();

            } else{
                this.getModel().setValue(PERIOD, null);
                this.getModel().setValue(OWNER, null);
                this.getModel().setValue(STORAGEORG, null);
                this.getModel().setValue(WAREHOUSE, null);
                this.getView().setVisible(Boolean.FALSE, new String[] { PERIOD });

                if(caltype != null){

                    // Removes codes A, B and C from the stored value; for example, ',A,B,D,'
                    // becomes ',D,', while ',A,C,' becomes ',', which means no code is left, so
                    // the type is cleared.
                    caltype = caltype.replace(",A", "");
                    caltype = caltype.replace(",B", "");
                    caltype = caltype.replace(",C", "");
                    if(",".equals(caltype)){

                        this.getModel().setValue(CALTYPE, null);

                    }else {

                        this.getModel().setValue(CALTYPE, caltype);

                    }

                }
                // Takes the localized display name of the D item from metadata for the single
                // remaining option.
                LocaleString materialName = null;
                for (ValueMapItem item : itemList) {
                    if ("D".equals(item.getValue())){
                        materialName = item.getName();
                    }
                }
                List<ComboItem> iteMulAccountlist = new ArrayList<>(16);
                iteMulAccountlist.add(new ComboItem(materialName, "D"));
                co.setComboItems(iteMulAccountlist);

                // Concurrency settings are reset to their defaults and hidden, matching
                // calTypeChanged, which hides them when several accounts are chosen.
                this.getModel().setValue("isconcurrency", false);
                this.getModel().setValue("concurrency", 2);
                this.getModel().setValue("batchmatsize", 10);
                this.getView().setVisible(Boolean.FALSE,
                        new String[] { "isconcurrency", "concurrency", "batchmatsize" });
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        // New forms start with calculation type D.
        this.getModel().setValue(CALTYPE, "D");

    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        // Owner, storage org and warehouse start hidden; calTypeChanged shows them when their
        // codes are chosen.
        this.getView().setVisible(Boolean.FALSE, new String[] { OWNER, STORAGEORG, WAREHOUSE });

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        super.afterDoOperation(e);

        String key = e.getOperateKey();

        // After a successful recal operation, logs the submitted accounts, period and ranges,
        // attributed to the calorg of the first selected cost account.
        if ("recal".equals(key) && e.getOperationResult().isSuccess()) {

            DynamicObjectCollection costaccs =
                    (DynamicObjectCollection) getModel().getValue(COSTACCOUNT);

            StringBuilder description = new StringBuilder();
            buildLogDescription(description, costaccs);
            description.append(
                    ResManager.loadKDString("已提交后台执行重算，请稍后重新查询核算报表", "BalanceReCalPlugin_13", "fi-cal-formplugin", new Object[0]));

            CalLogUtils.addLog(CalLogUtils.buildCalAppLog("cal_balance_recal",
                    ResManager.loadKDString("余额重算", "BalanceReCalPlugin_8", "fi-cal-formplugin", new Object[0]),
                    description.toString(), costaccs.get(0).getDynamicObject("fbasedataid")
                            .getLong("calorg.id")));

        }
    }

    /**
     * Appends a readable summary to description and returns the same builder: account names in
     * brackets, the period when exactly one account is chosen, then the owner, storage org,
     * warehouse and material parts for each code in the calculation type.
     */
    private StringBuilder buildLogDescription(StringBuilder description,
                                              DynamicObjectCollection costaccs) {

        int maxSize = 10;
        int costaccsSize = costaccs.size();
        String costaccStr =
                ResManager.loadKDString("成本账簿", "BalanceReCalPlugin_2", "fi-cal-formplugin", new Object[0]);
        // With more than ten accounts, the first nine names are written, then an ellipsis and the
        // last name; for example, 12 accounts give names 1 to 9 and then name 12.
        if (costaccsSize > 10) {
            description.append(costaccStr);
            for (int i = 0; i < 9; i++) {
                description.append('【')
                        .append(costaccs.get(i).getDynamicObject("fbasedataid").getString("name"))
                        .append('】');
            }
            description
                    .append("...")
                    .append(costaccs.get(costaccsSize - 1).getDynamicObject("fbasedataid")
                            .getString("name")).append('】');
        } else {
            description.append(costaccStr);
            for (DynamicObject costacc : costaccs) {
                description.append('【')
                        .append(costacc.getDynamicObject("fbasedataid").getString("name"))
                        .append('】');
            }
        }
        // The period is only shown and set for a single account, as in costAccountChanged, so it
        // is logged only in that case.
        if (costaccs.size() == 1) {

            DynamicObject period = (DynamicObject) this.getModel().getValue("period");

            description
                    .append(ResManager.loadKDString("会计期间", "HomePlugin_2", "fi-cal-formplugin",
                            new Object[0])).append('【').append(period.getString("name")).append('】');
        }
        // Expects a calculation type to be set, since the value is read without a null check.
        String calType = (String) this.getModel().getValue(CALTYPE);
        if (calType.contains(TYPE_OWNER)) {

            // The size check guards getNames, which needs at least one entry.
            if (((DynamicObjectCollection) this.getModel().getValue(OWNER)).size() > 0) {
                description
                        .append(ResManager.loadKDString("货主", "BalanceReCalPlugin_3", "fi-cal-formplugin", new Object[0])).append('【')
                        .append(getNames(OWNER, "name", maxSize)).append('】');
            }
        }


        if (calType.contains(TYPE_STORAGEORG)){

            if (((DynamicObjectCollection) this.getModel().getValue(STORAGEORG)).size() > 0) {
                description
                        .append(ResManager.loadKDString("库存组织", "BalanceReCalPlugin_4", "fi-cal-formplugin", new Object[0])).append('【')
                        .append(getNames(STORAGEORG, "name", maxSize)).append('】');
            }

        }

        if (calType.contains(TYPE_WAREHOUSE)) {

            if (((DynamicObjectCollection) this.getModel().getValue(WAREHOUSE)).size() > 0) {

                // When C is chosen without B, storage org is still logged here because the
                // warehouses were picked under it; with B it was already written above, so it is
                // not written twice.
                if (!calType.contains(TYPE_STORAGEORG)) {
                    if (((DynamicObjectCollection) this.getModel().getValue(STORAGEORG)).size() > 0) {
                        description
                                .append(ResManager.loadKDString("库存组织", "BalanceReCalPlugin_4", "fi-cal-formplugin", new Object[0])).append('【')
                                .append(getNames(STORAGEORG, "name", maxSize)).append('】');
                    }
                }

                description
                        .append(ResManager.loadKDString("仓库", "BalanceReCalPlugin_5", "fi-cal-formplugin", new Object[0])).append('【')
                        .append(getNames(WAREHOUSE, "name", maxSize)).append('】');
            }
        }

        // Several materials are listed directly; otherwise the from and to values form a number
        // range that is queried from bd_material so the log can name the materials it covers.
        if (calType.contains(TYPE_MATERIAL)) {
            DynamicObjectCollection materialFroms =
                    (DynamicObjectCollection) this.getModel().getValue(MATERIALFROM);

            if (materialFroms.size() > 1) {
                description
                        .append(ResManager.loadKDString("物料编号", "BalanceReCalPlugin_6", "fi-cal-formplugin", new Object[0])).append('【')
                        .append(getNames(MATERIALFROM, "number", maxSize)).append('】');
                description
                        .append(ResManager.loadKDString("物料名称", "BalanceReCalPlugin_7", "fi-cal-formplugin", new Object[0])).append('【')
                        .append(getNames(MATERIALFROM, "name", maxSize)).append('】');
            } else {
                boolean hasMaterial = false;
                // Starts from an always-true filter so that each bound can be added on its own;
                // with neither bound, hasMaterial stays false and no material part is logged.
                QFilter q = QFilter.of("1 = 1");

                if (materialFroms.size() == 1) {

                    q.and(new QFilter("number", ">=", materialFroms.get(0).getDynamicObject("fbasedataid").getString("number")));
                    hasMaterial = true;
                }

                DynamicObject materialTo =
                        (DynamicObject) this.getModel().getValue(MATERIALTO);

                if (materialTo != null) {

                    q.and("number", "<=", materialTo.getString("number"));
                    hasMaterial = true;
                }

                if (hasMaterial) {

                    // try-with-resources closes the DataSet after the rows are read.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "bd_material",
                            "id,number,name", q.toArray(), null)) {

                        String names = "";
                        StringBuilder nameBuilder = new StringBuilder(32);
                        String numbers = "";
                        StringBuilder numbersBuilder = new StringBuilder(32);
                        int i = 0;
                        for (Row row : dataSet) {

                            // Reads at most maxSize rows, and reaching the cap adds a trailing
                            // ellipsis; for example, a range of 25 materials logs the first 10
                            // followed by the ellipsis.
                            if (i >= maxSize) {
                                break;
                            }

                            nameBuilder.append(row.getString("name"));
                            nameBuilder.append(',');
                            numbersBuilder.append(row.getString("number"));
                            numbersBuilder.append(',');
                            i++;
                        }

                        // Strips the trailing comma; the guard is needed because a range with no
                        // matching rows builds nothing.
                        if (nameBuilder.length() > 0) {
                            names = nameBuilder.substring(0, nameBuilder.length() - 1);
                        }

                        if (numbersBuilder.length() > 0) {
                            numbers = numbersBuilder.substring(0, numbersBuilder.length() - 1);
                        }

                        if (i >= maxSize) {

                            names = names + "。。。";
                            numbers = numbers + "。。。";
                        }
                        description
                                .append(ResManager.loadKDString("物料编号", "BalanceReCalPlugin_6", "fi-cal-formplugin", new Object[0]))
                                .append('【').append(numbers).append('】');

                        description
                                .append(ResManager.loadKDString("物料名称", "BalanceReCalPlugin_7", "fi-cal-formplugin", new Object[0]))
                                .append('【').append(names).append('】');
                    }
                }
            }
        }

        return description;
    }

    /**
     * Joins the given field of up to maxSize selected base data entries with commas and adds an
     * ellipsis once the cap is reached; for example, 3 owners give three names, while 12 give the
     * first 10 and the ellipsis.
     */
    private String getNames(String col, String field, int maxSize) {

        DynamicObjectCollection colls =
                (DynamicObjectCollection) this.getModel().getValue(col);
        String names = "";
        StringBuilder nameBuilder = new StringBuilder(32);
        int i = 0;
        for (DynamicObject info : colls) {

            if (i >= maxSize) {
                break;
            }

            nameBuilder.append(info.getDynamicObject("fbasedataid").getString(field));
            nameBuilder.append(',');
            i++;
        }

        // Cutting the trailing comma with length minus one requires a non-empty collection, which
        // each caller checks first.
        names = nameBuilder.substring(0, nameBuilder.length() - 1);

        if (i >= maxSize) {

            names = names + "。。。";
        }
        return names;
    }
}
