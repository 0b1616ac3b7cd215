// Stand-in for the Kingdee Cosmic platform: a step of a DataSetX job; the stand-in computes it at once as a DataSet.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    final JobSession session;
    final DataSet dataSet;

    DataSetX(JobSession session, DataSet dataSet) {
        this.session = session;
        this.dataSet = dataSet;
    }

    static RowX rowX(Row row, RowMeta meta) {
        Object[] v = new Object[meta.getFieldCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(i);
        }
        return new RowX(v);
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public DataSetX select(String[] fields) {
        return new DataSetX(session, dataSet.select(fields));
    }

    public DataSetX filter(String expression) {
        return new DataSetX(session, dataSet.filter(expression));
    }

    public DataSetX filter(FilterFunction function) {
        RowMeta meta = getRowMeta();
        return new DataSetX(session, dataSet.filter(new kd.bos.algo.FilterFunction() {
            @Override
            public boolean test(Row row) {
                return function.test(rowX(row, meta));
            }
        }));
    }

    public DataSetX flatMap(FlatMapFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet.copy()) {
            function.flatMap(rowX(row, getRowMeta()), r -> rows.add(r.values()));
        }
        return new DataSetX(session, new DataSet(function.getResultRowMeta(), rows));
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, dataSet.groupBy(fields));
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(session, dataSet.leftJoin(right.dataSet));
    }

    public DataSetX top(int n) {
        return new DataSetX(session, dataSet.top(n));
    }

    public void output(DataSetOutput output) {
        session.output(output.getId(), new DataSet(output.getRowMeta(), dataSet));
    }
}
