// Stand-in for the inventory application (scmc/im): InvBalanceService.isNewPeriodBal tells whether the inventory
// period balance is kept in the new model (im_cal_periodbalance) or the old one (im_invbalance): the inventory
// database parameter "newperiodbal" (im_dbparam, value "true"/"1"), old model when it is missing.
package kd.scmc.im.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvBalanceServiceImpl {
    public Boolean isNewPeriodBal() {
        DynamicObject param = QueryServiceHelper.queryOne("im_dbparam", "value",
            new QFilter("number", "=", "newperiodbal").toArray());
        String value = param == null ? null : param.getString("value");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
