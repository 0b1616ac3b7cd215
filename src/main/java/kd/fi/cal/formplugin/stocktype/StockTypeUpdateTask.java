/*
 * Re-derives the inventory type on the rows of several cost entities for one batch, then reports
 * how many rows changed. execute builds one material-to-type map from up to two cached datasets,
 * passes it to updateStockType for each entity, and adds up the returned counts. The entities are
 * the params' entityIds, or ENTITIES when that key is absent. updateStockType filters by cost
 * account plus a bookdate range or a period, rewrites the rows whose type differs, and saves the
 * bills. The final message goes to MulTaskCache under the same pageOpTime, keyed by BATCHSTR.
 */
package kd.fi.cal.formplugin.stocktype;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.domain.MulTaskCache;

/**
 * 存货类别重取批任务：按批次参数（成本账簿、日期区间或期间、物料）把各核算实体分录的存货类别重取为物料核算信息的存货类别
 * （核算组织私有的物料核算信息优先，其次公共的），完成后通过 MulTaskCache 回写本批消息
 */
public class StockTypeUpdateTask extends AbstractTask {

    /** 未选择重算核算要素时处理的实体 */
    private static final String[] ENTITIES = {"cal_costrecord", "cal_costadjustbill", "cal_stdcostdiffbill", "cal_balance"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String pageOpTime = (String) params.get("pageOpTime");
        // The map is built once per task and shared by every entity; calorg is appended to the
        // cache key to reach the organization's own material info.
        Map<Long, Long> matGroupMap = getMatGroupMap(pageOpTime, params.get("calorg"));
        Collection<?> entityIds = (Collection<?>) params.get("entityIds");
        int count = 0;
        // A missing entityIds key falls back to the four default entities; an empty collection
        // processes none of them and reports 0.
        for (Object entity : entityIds == null ? Arrays.asList(ENTITIES) : entityIds) {
            count += updateStockType(String.valueOf(entity), params, matGroupMap);
        }
        String msg = String.format(ResManager.loadKDString("%1$s 存货类别重取完成，更新%2$s行", "StockTypeUpdateTask_0",
                "fi-cal-formplugin"), params.get("BATCHSTR"), count);
        new MulTaskCache(pageOpTime).setBatchMsg((String) params.get("BATCHSTR"), msg);
    }

    /** 物料 → 存货类别：先取公共物料，再以本核算组织的私有物料覆盖 */
    private Map<Long, Long> getMatGroupMap(String pageOpTime, Object calorg) {
        IAppCache cache = AppCache.get("cal");
        Map<Long, Long> matGroupMap = new HashMap<>(16);
        // Order matters: the public key is read first and the organization key second, so put
        // overwrites the public entry. For example, if public data gives material 7 → group 100
        // and the org data gives 7 → 200, the map ends with 7 → 200.
        for (String key : new String[] {pageOpTime + StockTypeUpdateHelper.MATCALINFO, pageOpTime + StockTypeUpdateHelper.MATCALINFO + calorg}) {
            String cacheId = cache.get(key, String.class);
            // A missing cache id just skips that layer. If both are missing the map is empty:
            // bills are still loaded and saved, but no row changes and every count is 0.
            if (cacheId == null) {
                continue;
            }
            // try-with-resources closes the dataset once its rows have been copied into the map.
            try (DataSet ds = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName()), false)) {
                for (Row row : ds) {
                    matGroupMap.put(row.getLong("masterid"), row.getLong("group"));
                }
            }
        }
        return matGroupMap;
    }

    private int updateStockType(String entity, Map<String, Object> params, Map<Long, Long> matGroupMap) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty stockType = type.findProperty("stocktype");
        // Entities without a stocktype property are not touched and add 0 to the total.
        if (stockType == null) {
            return 0;
        }
        // When stocktype lives on an entry, field paths need the entry name as a prefix and the
        // entry rows are the ones updated. For example, an entry named "entry" gives
        // "entry.material"; a header field gives the plain name.
        String entryName = stockType.getParent() instanceof EntryType ? ((EntryType) stockType.getParent()).getName() : null;
        String prefix = entryName == null ? "" : entryName + ".";
        QFilter filter = new QFilter("costaccount", "=", Long.valueOf(params.get("costAccountId").toString()));
        // Entities with bookdate filter by date, others by period. With no date field and neither
        // period parameter, nothing is loaded and the method returns 0.
        if (type.findProperty("bookdate") != null) {
            Date begin = toDate(params.get("begindate"));
            Date end = toDate(params.get("enddate"));
            // 期末之后的批次从期末日的次日起，本期批次含期末日，启用前批次不含启用期间首日
            if (begin != null) {
                // With periodIdLa set, the bound is bookdate > end of the begin day, so matching
                // starts the next day; otherwise it is bookdate >= begin.
                filter.and("bookdate", params.get("periodIdLa") != null ? ">" : ">=",
                        params.get("periodIdLa") != null ? DateUtils.getDayEndTime(begin) : begin);
            }
            if (end != null) {
                // With periodIdEq set, bookdate <= end of the end day takes in the whole last day;
                // otherwise the bound is strictly < end.
                filter.and("bookdate", params.get("periodIdEq") != null ? "<=" : "<",
                        params.get("periodIdEq") != null ? DateUtils.getDayEndTime(end) : end);
            }
        } else if (params.get("periodEq") != null) {
            filter.and("period", "=", params.get("periodEq"));
        } else if (params.get("periodLa") != null) {
            filter.and("period", ">", params.get("periodLa"));
        } else {
            return 0;
        }
        Collection<?> materials = (Collection<?>) params.get("material");
        // Without a material list, every material in the range is processed.
        if (materials != null) {
            filter.and(prefix + "material", "in", materials);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, prefix + "material," + prefix + "stocktype", filter.toArray());
        int count = 0;
        for (DynamicObject bill : bills) {
            // For header-level entities each bill is treated as its single row.
            for (DynamicObject row : entryName == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entryName)) {
                // Materials absent from the map keep their type; a row is counted only when its
                // type actually changes.
                Long group = matGroupMap.get(row.getLong("material_id"));
                if (group != null && group != row.getLong("stocktype_id")) {
                    row.set("stocktype_id", group);
                    count++;
                }
            }
        }
        // All loaded bills are saved, including those with no changed row.
        SaveServiceHelper.save(bills);
        return count;
    }

    private static Date toDate(Object millis) {
        // Values are epoch milliseconds; parsing the string form accepts both Long and String
        // parameters.
        return millis == null ? null : new Date(Long.parseLong(millis.toString()));
    }
}
