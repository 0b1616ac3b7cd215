/*
 * Loads cost adjustment bills, moves the book date of any bill dated before its cost account's
 * current period to that period's begin date, and saves each bill it changes.
 */
package kd.fi.cal.business.process.inner;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 前期成本调整：记账日期早于成本账簿当前期间的成本调整单，改记到当前期间的开始日期
 */
public class PrevCostAdjustProcessHelper {

    public void dealOutAdjustSet(Set<Long> costAdjustBillIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(costAdjustBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
        for (DynamicObject bill : bills) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(bill.getLong("costaccount_id"));
            // A cost account with no current period, or a period without a begin date, leaves the
            // bill untouched.
            Date beginDate = period == null ? null : period.getDate("begindate");
            if (beginDate != null && bill.getDate("bookdate").before(beginDate)) {
                bill.set("bookdate", beginDate);
                // Each changed bill is saved on its own; unchanged bills are not saved.
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }
}
