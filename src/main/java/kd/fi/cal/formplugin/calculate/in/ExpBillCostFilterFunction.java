/*
 * Keeps a row unless wfbizbillentryid is set and either entry.ancestorentryid is also set or
 * entry.ispresent is true; a null ispresent counts as false.
 */
package kd.fi.cal.formplugin.calculate.in;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * 费用单据过滤
 *
 */
public class ExpBillCostFilterFunction extends FilterFunction {

    @Override
    public boolean test(Row row) {
        Object wfbizbillentryid =  row.get("wfbizbillentryid");
        Object ancestorentryid = row.get("entry.ancestorentryid");
        if(wfbizbillentryid != null && ancestorentryid != null) {
            return Boolean.FALSE;
        }
        boolean isPresent = row.get("entry.ispresent") == null ? false : (Boolean)row.get("entry.ispresent");
        if(wfbizbillentryid != null && isPresent) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
