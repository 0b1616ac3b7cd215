/*
 * Links the accounting org and cost account filters of a list. On init, the org column defaults to
 * the current org, and the cost account column defaults to that org's enabled main cost account.
 * The chosen org id is kept in the page cache under orgid. The cache is refreshed when a search
 * changes the org and is read when the cost account lookup opens, so that lookup only offers that
 * org's accounts.
 */
package kd.fi.cal.formplugin.base;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织与成本账簿联动的列表插件：核算组织过滤默认当前组织，成本账簿过滤默认该组织的主账簿，
 * 成本账簿的过滤F7只显示所选核算组织的账簿
 */
public class CalOrgAcctLinkListPlugin extends AbstractListPlugin {

    /**
     * Page cache key that carries the selected org id between the init, search and lookup events.
     */
    private static final String ORG_ID = "orgid";

    /** 核算组织过滤字段：列表实体的主组织 */
    public String getOrgFilterName() {
        // Uses the list entity's main org property, or "calorg" when none is declared. ".name" is
        // added to match the field name the filter column reports.
        String mainOrg = MetadataServiceHelper.getDataEntityType(((kd.bos.list.IListView) getView()).getBillFormId()).getMainOrg();
        return (mainOrg == null ? "calorg" : mainOrg) + ".name";
    }

    /** 成本账簿过滤字段 */
    public String getCostAcctFilterName() {
        return "costaccount.name";
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        long orgId = RequestContext.get().getOrgId();
        // Null when the current org has no enabled main cost account. In that case the cost
        // account column gets no default.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
                new QFilter[] {new QFilter("calorg", "=", orgId), new QFilter("ismainaccount", "=", Boolean.TRUE),
                    new QFilter("enable", "=", Boolean.TRUE)});
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn column : columns) {
            // Read before any default is set, so a default the user already saved is never
            // overwritten.
            boolean noDefault = column.getDefaultValues().isEmpty();
            if (getOrgFilterName().equals(column.getFieldName())) {
                if (noDefault) {
                    column.setDefaultValue(String.valueOf(orgId));
                }
                // Default values are non-empty at this point, since either a saved default exists
                // or one was just set. The first one seeds the cache so the lookup is limited
                // before any search runs.
                getPageCache().put(ORG_ID, String.valueOf(column.getDefaultValues().get(0)));
            } else if (getCostAcctFilterName().equals(column.getFieldName()) && costAccount != null && noDefault) {
                column.setDefaultValue(costAccount.getString("id"));
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Only the first entry of the current common filter is compared with the org field. A
        // cleared value is cached as "", which turns off the lookup restriction.
        List<Object> names = args.getSearchClickEvent().getCurrentCommonFilter().get("FieldName");
        List<Object> values = args.getSearchClickEvent().getCurrentCommonFilter().get("Value");
        if (names != null && !names.isEmpty() && getOrgFilterName().equals(String.valueOf(names.get(0)))) {
            getPageCache().put(ORG_ID, values == null || values.isEmpty() ? "" : String.valueOf(values.get(0)));
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        super.filterColumnSetFilter(e);
        String orgId = getPageCache().get(ORG_ID);
        // Applies to any lookup on a costaccount field. A blank cached org adds no condition, so
        // every account is offered.
        if (e.getFieldName() != null && e.getFieldName().startsWith("costaccount.") && StringUtils.isNotBlank(orgId)) {
            e.getQFilters().add(new QFilter("calorg", "=", Long.valueOf(orgId)));
        }
    }
}
