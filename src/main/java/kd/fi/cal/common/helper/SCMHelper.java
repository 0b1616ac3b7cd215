/*
 * Finds the warehouse ids of a storage org, either all of them or only the started ones, from
 * im_warehousesetup rows matched by org number, and finds location ids from the location entries
 * of bd_warehouse. Both warehouse methods build only a filter and share getWarehouseIDs.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链的仓库与仓位：库存组织的仓库取自仓库启用（im_warehousesetup），仓库的仓位取自仓库的仓位分录
 */
public class SCMHelper {

    /** 仓库启用状态：已启用 */
    private static final String STARTED = "B";

    /**
     * 库存组织（编码）的全部仓库
     */
    public static Long[] getAllWarehouseIDs(String storageOrgNumber) {
        return getWarehouseIDs(new QFilter("org.number", "=", storageOrgNumber));
    }

    /**
     * 库存组织（编码）已启用的仓库
     */
    public static Long[] getAllInUseWarehouseIDs(String storageOrgNumber) {
        QFilter filter = new QFilter("org.number", "=", storageOrgNumber);
        filter.and("startstatus", "=", STARTED);
        return getWarehouseIDs(filter);
    }

    /**
     * 仓库的全部仓位
     */
    public static List<Long> getAllLocationIDs(Object[] warehouseIds) {
        List<Long> locationIds = new ArrayList<>(16);
        // Each entry row of each warehouse comes back as one result row.
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "entryentity.location location",
                new QFilter("id", "in", warehouseIds).toArray())) {
            long locationId = row.getLong("location");
            // Rows with location 0 are skipped, and repeats are dropped while keeping first-seen
            // order; contains scans the whole list, so its cost grows with the number of
            // locations.
            if (locationId != 0L && !locationIds.contains(locationId)) {
                locationIds.add(locationId);
            }
        }
        return locationIds;
    }

    /**
     * 仓库的全部仓位；没有仓库时为空
     */
    public static List<Long> getAllLocationIDs(DynamicObject warehouse) {
        // A null warehouse gives a new empty list without running a query.
        return warehouse == null ? new ArrayList<>(0) : getAllLocationIDs(new Object[]{warehouse.getPkValue()});
    }

    private static Long[] getWarehouseIDs(QFilter filter) {
        // A linked set drops repeated warehouses but keeps query order in the returned array.
        Set<Long> warehouseIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse", filter.toArray())) {
            warehouseIds.add(row.getLong("warehouse"));
        }
        return warehouseIds.toArray(new Long[0]);
    }
}
