// Stand-in for the Kingdee Cosmic platform: a join step of a DataSetX job being built (see kd.bos.algo.JoinDataSet).
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {
    private final JobSession session;
    private final JoinDataSet join;

    JoinDataSetX(JobSession session, JoinDataSet join) {
        this.session = session;
        this.join = join;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(session, join.select(leftFields, rightFields).finish());
    }

    /** The joined rows (all left fields, then the right fields of other names) that meet the expression. */
    public DataSetX filter(String expression) {
        return new DataSetX(session, join.finish().filter(expression));
    }
}
