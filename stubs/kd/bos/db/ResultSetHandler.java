// Stand-in for the Kingdee Cosmic platform: reads a JDBC result set of a raw query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
