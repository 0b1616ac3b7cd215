/*
 * Fills calc range, calc dimension and valuation method onto each entry of initial-calc bills. For
 * every bill it reads the cost account's division-basis field list and takes each field's value
 * from the entry if the entry has that property, else from the bill header. It passes these values
 * to AccountType4InitCalBillHelper.getCalRangeInfo. Bills without a cost account are skipped, and
 * entries are changed in place without saving.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.model.CalRangeInfo;

/**
 * 按成本账簿的核算范围给单据分录确定核算范围、核算维度与计价方法
 */
public class AccountType4CostAdjustHelper {

    private final DynamicObject[] bills;

    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
        this.bills = bills;
    }

    /**
     * 初始核算单：逐个分录按其划分依据字段（分录上的，否则表头上的）的值取核算范围、核算维度与计价方法
     */
    public void handleCalRangeAccType4InitBill() {
        for (DynamicObject bill : bills) {
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            if (costAccount == null) {
                continue;
            }
            DynamicObject divideBasis = costAccount.getDynamicObject("dividebasis");
            String divideBasisStr = divideBasis == null ? "" : divideBasis.getString("dividebasis");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> divBasisMap = new HashMap<>(8);
                // With no division basis the split yields one empty element, which is skipped.
                // Then every range row matches, and the first range that has any entry rows is
                // chosen.
                for (String field : divideBasisStr.split(",")) {
                    if (!field.isEmpty()) {
                        divBasisMap.put(field, entry.containsProperty(field) ? entry.get(field) : bill.get(field));
                    }
                }
                divBasisMap.put("dividebasisStr", divideBasisStr);
                CalRangeInfo info = AccountType4InitCalBillHelper.getCalRangeInfo(costAccount, divBasisMap,
                        entry.getDynamicObject("material"));
                entry.set("calrange", info.getCalRange());
                entry.set("caldimension", info.getCalDimension());
                entry.set("accounttype", info.getAccountType());
            }
        }
    }
}
