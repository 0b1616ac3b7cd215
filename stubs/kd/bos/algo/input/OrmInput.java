// Stand-in for the Kingdee Cosmic platform: an input of the rows of an entity query (fields by path, QFilters),
// optionally under a given RowMeta.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        DataSet ds = ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
        return rowMeta == null ? ds : new DataSet(rowMeta, ds);
    }
}
