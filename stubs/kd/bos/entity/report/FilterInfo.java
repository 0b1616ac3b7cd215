// Stand-in for the Kingdee Cosmic platform: the filter values a report is queried with.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value, "="));
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
