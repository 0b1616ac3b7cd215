/*
 * Builds a data set of inventory opening balances for the storage orgs, owners and end date held
 * in the ScmFetchParam given at construction. It asks the inventory service which balance table is
 * in use, selects the rows valid in the end date's period, and renames the columns to the
 * e-prefixed names the caller reads.
 */
package kd.fi.cal.common.helper;

import java.util.Calendar;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.ScmFetchParam;

/**
 * 库存期初数据：库存应用的期间余额（新模式 im_cal_periodbalance，旧模式 im_invbalance 的期末余额）中截止日期所在期间
 * 之前结存到该期间的余额，限库存组织与组织类货主
 */
public class ScmFetchHelper {

    /**
     * The list ends with a comma so the balance quantity column, aliased invbgnqty, can be
     * appended.
     */
    private static final String DIMS = "org estorageorg,warehouse ewarehs,location elocation,owner eowner,"
            + "ownertype eownertype,invtype einvtype,invstatus einvstatus,auxpty eauxpty,project eproject,lot elot,"
            + "material ematerial,inbaseqty,outbaseqty,baseunit ebaseunit,configuredcode econfiguredcode,tracknumber,";

    private final ScmFetchParam param;

    public ScmFetchHelper(ScmFetchParam param) {
        this.param = param;
    }

    /**
     * 列 estorageorg、ewarehs、elocation、eowner、eownertype、einvtype、einvstatus、eauxpty、eproject、elot、ematerial、
     * invbgnqty（期初数量）、inbaseqty、outbaseqty（本年累计收入、发出数量）、ebaseunit、econfiguredcode、tracknumber
     */
    public DataSet fetchScmData() {
        // The answer decides both the table and the quantity column to read, and the service is
        // called on every fetch.
        boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("scmc", "im",
                "InvBalanceService", "isNewPeriodBal", new Object[0]);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(param.getEnddate());
        // Periods are numbered year*100+month; Calendar months start at 0, so an end date in March
        // gives year*100+3.
        int periodNumber = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
        QFilter filter = new QFilter("org", "in", param.getStorageOrgIds());
        // Only balances whose owner is an org are read.
        filter.and("ownertype", "=", "bos_org");
        filter.and("owner", "in", param.getOwners());
        // A row counts when its period starts before the end date's period and its endperiod
        // reaches that period: with period number P, a row covering P-3 to P passes, but one
        // starting at P does not.
        filter.and("period", "<", periodNumber);
        filter.and("endperiod", ">=", periodNumber);
        if (!isNewPeriodBal) {
            // In the old table only balancetype 2 rows are read; the new table has no such filter.
            filter.and("balancetype", "=", "2");
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(),
                isNewPeriodBal ? "im_cal_periodbalance" : "im_invbalance",
                DIMS + (isNewPeriodBal ? "baseqty_bal" : "endbaseqty") + " invbgnqty", filter.toArray(), null);
    }
}
