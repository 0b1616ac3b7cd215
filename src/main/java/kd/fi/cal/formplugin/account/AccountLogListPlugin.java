/*
 * List plugin that narrows the close and checkout log lists using the custom parameters of the
 * opening screen. A filter expression and a set of accounting org ids are each added to the list
 * query only when present.
 */
package kd.fi.cal.formplugin.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 关账日志、结账日志列表：从关账（结账）界面打开时只显示所选行的日志（自定义参数 filter：所选货主或成本账簿的过滤条件，
 * calorg：所选行的核算组织 id → 名称）
 */
public class AccountLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the list is opened without these parameters, both lookups return null and the
        // default filters stay as they are.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object filter = params.get("filter");
        if (filter != null) {
            // The parameter holds filter text, which QFilter.of parses into a condition.
            e.getQFilters().add(QFilter.of(filter.toString()));
        }
        Map<?, ?> calOrgs = (Map<?, ?>) params.get("calorg");
        if (calOrgs != null) {
            List<Long> calOrgIds = new ArrayList<>(calOrgs.size());
            // Only the map's keys (the org ids) are used. Their text form is parsed, so string
            // keys work the same as numeric ones.
            for (Object calOrgId : calOrgs.keySet()) {
                calOrgIds.add(Long.valueOf(calOrgId.toString()));
            }
            e.getQFilters().add(new QFilter("calorg", "in", calOrgIds));
        }
    }
}
