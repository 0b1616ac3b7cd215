/*
 * Holds one fee-share pairing. The payable entry given at construction stays fixed. The cost
 * record entry and its header can be replaced, either by setAsstBill, which takes the header from
 * the entry's parent, or by asstShareRelation, which searches a cost record's entries.
 */
package kd.fi.cal.formplugin.calculate.in;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分摊关系：当前应付单分录（主方）与当前被分摊的成本记录分录（辅方）及其单据头
 */
public class FeeShareRelation {

    private final DynamicObject mainBill;
    private DynamicObject asstBill;
    private DynamicObject asstParentObj;

    public FeeShareRelation(DynamicObject mainBill) {
        this.mainBill = mainBill;
    }

    public DynamicObject getMainBill() {
        return mainBill;
    }

    public DynamicObject getMainParentObj() {
        return (DynamicObject) mainBill.getParent();
    }

    public void setAsstBill(DynamicObject asstBill) {
        this.asstBill = asstBill;
        // The entry must not be null, and its parent is cast to the header so that
        // getAsstParentObj can return it without a lookup.
        this.asstParentObj = (DynamicObject) asstBill.getParent();
    }

    public DynamicObject getAsstBill() {
        return asstBill;
    }

    public DynamicObject getAsstParentObj() {
        return asstParentObj;
    }

    /**
     * 改为非主账簿成本记录中核算分录为 calEntryId 的分录
     */
    public void asstShareRelation(DynamicObject costRecord, long calEntryId) {
        // Entries are scanned in collection order and the first match wins. With no match, both
        // fields keep their previous values, so the relation still points at the earlier entry.
        for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
            if (entry.getLong("calentryid") == calEntryId) {
                asstBill = entry;
                asstParentObj = costRecord;
                return;
            }
        }
    }
}
