// Stand-in for the Kingdee Cosmic platform: a filter grid; the condition the user entered lives in the view.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    public FilterGridState getFilterGridState() {
        FilterCondition c = state("condition");
        return new FilterGridState(c == null ? new FilterCondition() : c);
    }

    /** The grid's state as the client reports it. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
