/*
 * Runs as a Runnable that binds the captured request context, loads the selected copy settings,
 * and for each setting clones every record whose dynamic field lacks the fixed tag prefix, once
 * per copy number. All clones of a setting are saved in one call. After each setting, running
 * counts and a percentage go into the page cache of the given page id, and the task ends by
 * writing 100.
 */
package kd.fi.cal.formplugin.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按复制数据设置（cal_copydata）复制数据：实体中动态字段不以固定标识开头的数据（原始数据）各复制“复制份数”份，
 * 副本的动态字段为 固定标识+份号+_+原值，以便按固定标识删除；进度写入进度界面的页面缓存
 */
public class CopyDataTask implements Runnable {

    private final RequestContext ctx;
    private final String pageId;
    private final Object[] copyDataIds;

    public CopyDataTask(RequestContext ctx, String pageId, Object[] copyDataIds) {
        this.ctx = ctx;
        this.pageId = pageId;
        this.copyDataIds = copyDataIds;
    }

    @Override
    public void run() {
        // Binds the captured context to the current thread before any service call here depends on
        // it.
        RequestContext.set(ctx);
        IPageCache cache = new PageCache(pageId);
        DynamicObject[] settings = BusinessDataServiceHelper.load("cal_copydata",
                "entitymeta,dynamicfield,fixedtag,copyvalue", new QFilter("id", "in", copyDataIds).toArray());
        cache.put("progresss", "0");
        long dataCount = 0L;
        int entityCount = 0;
        for (DynamicObject setting : settings) {
            dataCount += copy(setting);
            entityCount++;
            cache.put("entitycount", String.valueOf(entityCount));
            cache.put("datacount", String.valueOf(dataCount));
            // The integer percentage of settings processed: 1 of 3 gives 33 and 2 of 3 gives 66,
            // and the put after the loop forces 100.
            cache.put("progresss", String.valueOf(entityCount * 100 / settings.length));
        }
        // Also covers an empty settings array: the loop never runs, so 100 follows directly after
        // 0.
        cache.put("progresss", "100");
    }

    private long copy(DynamicObject setting) {
        String entity = setting.getString("entitymeta.number");
        String field = setting.getString("dynamicfield");
        String tag = setting.getString("fixedtag");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = new ArrayList<>(16);
        // Records whose field already starts with the tag are copies, so copies made by an earlier
        // run are not copied again.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter(field, "not like", tag + "%").toArray())) {
            ids.add(row.get("id"));
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids.toArray(), type);
        int copies = setting.getInt("copyvalue");
        List<DynamicObject> newObjs = new ArrayList<>(16);
        // Copy numbers start at 1. For example, tag T with two copies and value ABC gives T1_ABC
        // and T2_ABC for each source.
        for (int i = 1; i <= copies; i++) {
            for (DynamicObject source : sources) {
                DynamicObject obj = (DynamicObject) OrmUtils.clone(source, type, true, true);
                obj.set(field, tag + i + "_" + source.getString(field));
                newObjs.add(obj);
            }
        }
        SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
        // The returned count is the number of clones built for the save call, not a count read
        // back from the database.
        return newObjs.size();
    }
}
