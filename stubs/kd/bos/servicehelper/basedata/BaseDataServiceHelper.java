// Stand-in for the Kingdee Cosmic platform: base data by the org that may use it, and exchange rates, from the store.
// Base data with a "useorg" (or else "createorg") field belongs to that org; other base data is shared by all orgs.
// Exchange rates are the rows of bd_exrate_tree (t_bd_exrate): table, source and target currency, rate, and the
// dates it holds from and to.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The condition for the base data the org may use; null when the base data is shared by all orgs. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        MainEntityType t = Meta.type(entityName);
        String orgField = t.getProperty("useorg") != null ? "useorg" : t.getProperty("createorg") != null ? "createorg" : null;
        return orgField == null ? null : new QFilter(orgField, "=", orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return Orm.query(Meta.type(entityName), selectFields, new QFilter[] {filter, getBaseDataFilter(entityName, orgId)}, null, -1);
    }

    /** The rate from one currency to another in the table on the date; null when there is none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        QFilter f = new QFilter("exctable", "=", exRateTableId).and("orgcur", "=", sourceCurrencyId).and("cur", "=", targetCurrencyId)
            .and("effectdate", "<=", date).and(QFilter.isNull("expirydate").or("expirydate", ">=", date));
        DynamicObjectCollection rows = Orm.query(Meta.type("bd_exrate_tree"), "excval", f.toArray(), "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }
}
