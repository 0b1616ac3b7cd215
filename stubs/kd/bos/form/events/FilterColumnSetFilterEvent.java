// Stand-in for the Kingdee Cosmic platform: the F7 of a list's filter column asks for filters, knowing the values
// of the other common filter columns.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> commonFilterValue;

    public FilterColumnSetFilterEvent(Object source, String fieldName, List<QFilter> qFilters, Map<String, List<Object>> commonFilterValue) {
        super(source, fieldName, qFilters);
        this.commonFilterValue = commonFilterValue;
    }

    /** The values of a common filter column. */
    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValue.get(fieldName);
    }
}
