/*
 * Material-based fee sharing. For each matched cost record entry it queues a cost adjustment bill,
 * or a standard cost difference bill when the matched bill uses standard cost, with an actual-cost
 * difference type. The cost record itself is not written back. updateSqlOp then saves the queued
 * bills, the share records and the payable bill update in that order.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

/**
 * 按物料分摊（应付单行没有费用项目，如采购价差）：不回写成本记录，按实际成本生成成本调整单，
 * 标准成本计价的分录生成标准成本差异单
 */
public class FeeShareMaterialAlgo extends FeeShareCommonAlgo {

    /**
     * Only asstshareCost (the cost record base currency amount) goes into the bill. The payable
     * currency and sharing currency amounts are not used here.
     */
    @Override
    public void shareCostRecord(BigDecimal asstshareCost, BigDecimal mainShareCost, BigDecimal pageShareCost,
            DynamicObject shareRecord) {
        long shareId = shareRecord.getLong("id");
        // The supplier is taken from the payable bill header's asstact.
        long supplierId = feeShareRelation.getMainParentObj().getLong("asstact.id");
        String diffType = CostAdjustBillDiffTypeEnum.ACT_COST.getValue();
        // The valuation method of the matched bill decides which bill type is queued.
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(feeShareRelation.getAsstBill().getString("accounttype"))) {
            updateParams.createStdCostDiffBill(feeShareRelation, asstshareCost, shareId, supplierId, feeSharePrepare, false, diffType);
        } else {
            updateParams.createCostAdjustBill(feeShareRelation, asstshareCost, shareId, supplierId, feeSharePrepare, false, diffType);
        }
    }

    @Override
    public void updateSqlOp(FeeSharePrepare feeSharePrepare) {
        // Both bill types are saved before the share records and the payable bill update.
        createCostAdjust();
        createStdCostDiffBill();
        createShareRecoerd();
        updaetFinapBill(feeSharePrepare);
    }
}
