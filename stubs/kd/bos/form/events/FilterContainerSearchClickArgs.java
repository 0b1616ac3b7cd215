// Stand-in for the Kingdee Cosmic platform: the user searched with the filter container's values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(currentCommonFilter);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The filter the user changed: "FieldName" and "Value" lists. */
    public static class SearchClickEvent {
        private final Map<String, List<Object>> currentCommonFilter;

        SearchClickEvent(Map<String, List<Object>> currentCommonFilter) {
            this.currentCommonFilter = currentCommonFilter;
        }

        public Map<String, List<Object>> getCurrentCommonFilter() {
            return currentCommonFilter;
        }
    }
}
