/*
 * Picks the cost record list page behaviour.
 */
package kd.fi.cal.formplugin.bill.costrecord;

/**
 * 按列表参数 pagetype 给出成本记录列表的页面类型；项目中没有其他页面类型，都按普通成本记录列表
 */
public class CostRecordPageFactory {

    public static ICostRecordPageHelper getPageHelper(String pageType) {
        // pageType is not read; each call returns a new plain list helper.
        return new CommonCostRecordPageHelper();
    }
}
