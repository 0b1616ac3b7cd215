// Stand-in for the Kingdee Cosmic platform: a grouping step of a DataSetX job (see kd.bos.algo.GroupbyDataSet).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class GroupbyDataSetX {
    private final DataSetX source;
    private final GroupbyDataSet group;

    GroupbyDataSetX(DataSetX source, GroupbyDataSet group) {
        this.source = source;
        this.group = group;
    }

    public DataSetX sum(String field) {
        return new DataSetX(source.session, group.sum(field).finish());
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        RowMeta meta = source.getRowMeta();
        DataSet ds = group.reduceGroup(new ReduceGroupFunction() {
            @Override
            public Iterator<Object[]> reduce(Iterator<Row> rows) {
                List<RowX> in = new ArrayList<>();
                rows.forEachRemaining(r -> in.add(DataSetX.rowX(r, meta)));
                List<Object[]> out = new ArrayList<>();
                function.reduce(in, r -> out.add(r.values()));
                return out.iterator();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return function.getResultRowMeta();
            }
        });
        return new DataSetX(source.session, ds);
    }
}
