/*
 * Builds FIFO opening layers for a cost account's start period from the balance rows that span it.
 * It finds the start period and deletes that period's existing layers. It then reads quantity and
 * actual cost from cal_bal or cal_balance, as CalBalanceModelHelper.isNewBalance decides. One
 * layer is saved per balance row with a nonzero quantity or cost, copying every dimension field.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 先进先出期间数据（cal_fifoperioddata）：成本账簿某期间各库存维度的先进先出期初结存层（数量、实际成本）
 */
public class FIFOPeriodDataCalculate {

    private static final String FIFO_DATA = "cal_fifoperioddata";

    private final Long costAccountId;
    /** 只计算这些物料，为空时计算全部物料 */
    private final Set<Long> materialIds;

    public FIFOPeriodDataCalculate(Long costAccountId, Set<Long> materialIds) {
        this.costAccountId = costAccountId;
        this.materialIds = materialIds;
    }

    /**
     * 结束初始化时：以启用期间的期初余额（覆盖启用期间之前的余额行的期末结存）重建启用期间的先进先出期初层
     */
    public void calBeginData4EndInit() {
        // Without a start period, nothing is deleted or written.
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
        if (startPeriod == null) {
            return;
        }
        // Encodes the period as year times 100 plus period number, so periods order numerically by
        // year first and then by number within the year.
        int periodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        QFilter oldFilter = new QFilter("costaccount", "=", costAccountId);
        oldFilter.and("period", "=", startPeriod.getPkValue());
        QFilter balFilter = new QFilter("costaccount", "=", costAccountId);
        // Picks balance rows that begin before the start period and end at or after it, that is,
        // rows whose range covers the start period's opening.
        balFilter.and("period", "<", periodNumber);
        balFilter.and("endperiod", ">=", periodNumber);
        // An empty material set puts no material restriction on either the delete or the balance
        // query.
        if (!materialIds.isEmpty()) {
            oldFilter.and("material", "in", materialIds);
            balFilter.and("material", "in", materialIds);
        }
        DeleteServiceHelper.delete(FIFO_DATA, oldFilter.toArray());

        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        List<String> dims = CalBalanceModelHelper.getDimFieldList(false);
        // The aliases qty and cost let the loop read either table's columns under the same names.
        String select = String.join(",", dims) + (isNewBalance ? ",baseqty_bal qty,actualcost_bal cost"
            : ",periodendqty qty,periodendactualcost cost");
        List<DynamicObject> layers = new ArrayList<>(16);
        for (DynamicObject bal : QueryServiceHelper.query(isNewBalance ? "cal_bal" : "cal_balance", select,
                balFilter.toArray())) {
            if (bal.getBigDecimal("qty").signum() == 0 && bal.getBigDecimal("cost").signum() == 0) {
                continue;
            }
            DynamicObject layer = BusinessDataServiceHelper.newDynamicObject(FIFO_DATA);
            for (String dim : dims) {
                layer.set(dim, bal.get(dim));
            }
            layer.set("period", startPeriod.getPkValue());
            layer.set("baseqty", bal.getBigDecimal("qty"));
            layer.set("actualcost", bal.getBigDecimal("cost"));
            layers.add(layer);
        }
        SaveServiceHelper.save(layers.toArray(new DynamicObject[0]));
    }
}
