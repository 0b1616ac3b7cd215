/*
 * A caller sets the scope through the setters, then calls handle with a bill entity number. handle
 * queries the ids of bills in the cost accounts and book date range, loads them, runs reMatch on
 * each, and saves the changed bills in batches. Available calculation ranges are loaded once per
 * cost account and kept in calRanges across handle calls. entryCount adds up the entry rows whose
 * range changed.
 */
package kd.fi.cal.business.calculate.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 本域单据重算：按成本账簿已审核可用的核算范围（cal_bd_calrange）重新确定单据分录所属的核算范围（calrange）。
 * 分录的划分依据字段（核算范围的 dividebasis.dividebasis）与核算范围某一分录行的值都相同即属于该核算范围；
 * 匹配核算范围维度账簿时已有核算范围的分录也重新匹配，否则只补没有核算范围的分录。
 */
public class DomainReCalHandle {

    /**
     * costActIds, startDate, endDate and lotNums must be set before handle; a null matIds drops
     * the material condition, while an empty lotNums drops the lot condition.
     */
    private List<Long> costActIds;
    private List<Long> matIds;
    private Set<String> lotNums;
    private QFilter billFs;
    private Date startDate;
    private Date endDate;
    /**
     * Number of changed bills per save; values below 1 act as 1.
     */
    private int updateBatch;
    private boolean isMatchRangeDimAcct;
    private int entryCount;
    /**
     * Available calculation ranges per cost account id, filled lazily by reMatch and never
     * cleared.
     */
    private final Map<Long, DynamicObject[]> calRanges = new HashMap<>(4);

    public void handle(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String entry = null;
        // The first entry property declared on the entity is taken as the entry whose rows carry
        // material, lot and calrange.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entry = p.getName();
                break;
            }
        }
        QFilter filter = new QFilter("costaccount", "in", costActIds);
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        if (matIds != null) {
            filter.and(entry + ".material", "in", matIds);
        }
        if (!lotNums.isEmpty()) {
            filter.and(entry + ".lot", "in", lotNums);
        }
        filter.and(billFs);
        // A LinkedHashSet loads each id once, keeping query order.
        Set<Object> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filter.toArray())) {
            ids.add(row.get("id"));
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), type)) {
            if (reMatch(bill, entry)) {
                changed.add(bill);
            }
            // Example: updateBatch 0 or 1 saves each changed bill at once; updateBatch 50 saves
            // every 50 changed bills, and the remainder is saved after the loop.
            if (changed.size() >= Math.max(updateBatch, 1)) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
                changed.clear();
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private boolean reMatch(DynamicObject bill, String entry) {
        long costAccountId = bill.getLong("costaccount.id");
        DynamicObject[] ranges = calRanges.computeIfAbsent(costAccountId, id -> {
            QFilter filter = new QFilter("costaccount", "=", id);
            filter.and("status", "=", "C");
            filter.and("enable", "=", Boolean.TRUE);
            return BusinessDataServiceHelper.load("cal_bd_calrange", "id,dividebasis,entry", filter.toArray());
        });
        boolean changed = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            DynamicObject oldRange = row.getDynamicObject("calrange");
            // Material and lot are checked again per row because a bill picked by one entry still
            // brings its other entries; rows that already have a range are skipped unless
            // isMatchRangeDimAcct is set.
            if (matIds != null && !matIds.contains(row.getLong("material.id"))
                    || !lotNums.isEmpty() && !lotNums.contains(row.getString("lot"))
                    || !isMatchRangeDimAcct && oldRange != null) {
                continue;
            }
            DynamicObject range = match(ranges, row);
            // A row is written only when a range matches and differs from the current one by
            // primary key; with no match the old range stays.
            if (range != null && (oldRange == null || !Objects.equals(oldRange.getPkValue(), range.getPkValue()))) {
                row.set("calrange", range);
                entryCount++;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the first range, in load order, that has an entry row equal to the bill row on every
     * divide basis field; DynamicObject values are compared by primary key through value.
     */
    private static DynamicObject match(DynamicObject[] ranges, DynamicObject row) {
        for (DynamicObject range : ranges) {
            String[] fields = range.getString("dividebasis.dividebasis").split(",");
            for (DynamicObject rangeRow : range.getDynamicObjectCollection("entry")) {
                boolean same = true;
                for (String field : fields) {
                    same = same && Objects.equals(value(row.get(field)), value(rangeRow.get(field)));
                }
                if (same) {
                    return range;
                }
            }
        }
        return null;
    }

    private static Object value(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void setCostActIds(List<Long> costActIds) {
        this.costActIds = costActIds;
    }

    public void setMatIds(List<Long> matIds) {
        this.matIds = matIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }

    public void setBillFs(QFilter billFs) {
        this.billFs = billFs;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setUpdateBatch(int updateBatch) {
        this.updateBatch = updateBatch;
    }

    public void setIsMatchRangeDimAcct(boolean isMatchRangeDimAcct) {
        this.isMatchRangeDimAcct = isMatchRangeDimAcct;
    }

    public int getEntryCount() {
        return entryCount;
    }
}
