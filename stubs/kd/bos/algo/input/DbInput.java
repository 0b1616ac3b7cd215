// Stand-in for the Kingdee Cosmic platform: an input of the rows of a raw SQL select on the store, under a RowMeta.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {
    private final String algoKey;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        return new DataSet(rowMeta, DB.queryDataSet(algoKey, DBRoute.of(routeKey), sql, params));
    }
}
