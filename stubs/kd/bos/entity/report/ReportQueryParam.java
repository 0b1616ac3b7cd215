// Stand-in for the Kingdee Cosmic platform: what a report is queried with (filter values, custom parameters).
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParams;
    }

    public void setCustomParam(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        return "filter=" + filter + (customParams.isEmpty() ? "" : " params=" + customParams);
    }
}
