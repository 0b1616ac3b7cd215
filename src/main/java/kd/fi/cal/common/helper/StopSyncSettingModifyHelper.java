/*
 * Creates or updates one cal_stopsyncsetting row per cal org, keyed by cal org, storage org, sync
 * type and cost account, and sets its stop flag, time and remark. Each row is saved separately, so
 * an empty set of cal orgs changes nothing.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 停止同步设置（cal_stopsyncsetting）：按核算组织、库存组织与同步类型记录是否停止生成核算单，
 * 如成本类型变更（类型 D）期间停止同步，变更失败时恢复
 */
public class StopSyncSettingModifyHelper {

    private static final String ENTITY = "cal_stopsyncsetting";

    /**
     * 设置核算组织（及库存组织，空为整个核算组织）的停止同步状态；成本账簿为空时对全部账簿生效
     */
    public void modifySetting(Set<Long> calOrgIds, Long storageOrgId, String syncType, Long costAccountId,
                              String remark, boolean stop, Date time) {
        // A null storage org or cost account is matched and stored as 0, the value this helper
        // writes for a setting that covers the whole cal org or every account.
        long storageOrg = storageOrgId == null ? 0L : storageOrgId;
        long costAccount = costAccountId == null ? 0L : costAccountId;
        for (Long calOrgId : calOrgIds) {
            QFilter filter = new QFilter("calorgid", "=", calOrgId);
            filter.and("storageorgid", "=", storageOrg);
            filter.and("synctype", "=", syncType);
            filter.and("costaccountid", "=", costAccount);
            // Only the listed fields are loaded, which is enough to update the flag, time and
            // remark.
            DynamicObject setting = BusinessDataServiceHelper.loadSingle(ENTITY,
                    "id,calorgid,storageorgid,synctype,costaccountid,isstop,modifytime,remark", filter.toArray());
            // A missing setting is created with the key fields set; an existing one keeps its key
            // fields, and only the fields below change.
            if (setting == null) {
                setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                setting.set("calorgid", calOrgId);
                setting.set("storageorgid", storageOrg);
                setting.set("synctype", syncType);
                setting.set("costaccountid", costAccount);
            }
            setting.set("isstop", stop);
            setting.set("modifytime", time);
            setting.set("remark", remark);
            SaveServiceHelper.save(new DynamicObject[]{setting});
        }
    }
}
