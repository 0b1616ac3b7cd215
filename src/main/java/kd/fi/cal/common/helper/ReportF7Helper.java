/*
 * Adds filters to lookup fields on report forms and works out which warehouses a warehouse lookup
 * may offer. The warehouse list starts from the selected storage orgs, or from all storage orgs
 * linked to the cal org through OrgHelper when none are selected. Those orgs are turned into org
 * numbers, and SCMHelper is asked for each org's warehouses.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表与查询界面上的 F7 过滤
 */
public class ReportF7Helper {

    /** 物料分组的基本分类标准 */
    private static final long BASIC_MATGROUP_STANDARD = 730148448254487552L;

    /**
     * 物料 F7：只列已审核的物料
     */
    public static void beforeF7Select4Material(BeforeF7SelectEvent e) {
        e.addCustomQFilter(new QFilter("status", "=", "C"));
    }

    /**
     * 物料分组 F7：只列基本分类标准下的分组
     */
    public static void beforeF7Select4StandardMatGroup(BeforeF7SelectEvent e) {
        e.addCustomQFilter(new QFilter("standard", "=", BASIC_MATGROUP_STANDARD));
    }

    /**
     * 仓库 F7 可选的仓库：已选库存组织（多选基础资料）的仓库，未选时为核算组织下全部库存组织的仓库
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, DynamicObject calOrg) {
        List<String> orgNumbers = new ArrayList<>(16);
        if (storageOrgs != null && !storageOrgs.isEmpty()) {
            for (DynamicObject storageOrg : storageOrgs) {
                // Each multi-select row wraps the chosen org under fbasedataid, and its number is
                // what SCMHelper matches.
                orgNumbers.add(storageOrg.getDynamicObject("fbasedataid").getString("number"));
            }
        } else if (calOrg != null) {
            // The cal org is used only when no storage org is selected, and its storage org ids
            // are turned into numbers because the warehouse lookup filters by org number.
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "number", new QFilter("id", "in",
                    OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"))).toArray())) {
                orgNumbers.add(org.getString("number"));
            }
        }
        // With neither input given the result is an empty set; the set also drops warehouses
        // shared by several orgs.
        Set<Object> warehouseIds = new HashSet<>(16);
        for (String orgNumber : orgNumbers) {
            // All warehouses of the org are taken, whatever their start status.
            warehouseIds.addAll(Arrays.asList(SCMHelper.getAllWarehouseIDs(orgNumber)));
        }
        return warehouseIds;
    }
}
