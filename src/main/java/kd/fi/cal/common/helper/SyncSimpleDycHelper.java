/*
 * Supplies bill objects for syncing to cost accounting. parse hands back the same array it is
 * given, and getSimpleBillDycs loads bills by id using the entity's metadata and passes them
 * through parse.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 同步到成本核算的业务单据数据（CalBizService 的单据参数）
 */
public class SyncSimpleDycHelper {

    /**
     * 同步所用的单据数据：服务与调用方在同一进程中，直接使用单据本身（含表头与分录）
     */
    public DynamicObject[] parse(DynamicObject[] bills) {
        return bills;
    }

    /**
     * 按单据 id 读取同步所用的单据数据（含表头与分录）
     */
    public DynamicObject[] getSimpleBillDycs(String entityNumber, Set<Long> billIds) {
        // The bills are loaded with the entity's full data type, so headers and entries come back
        // together.
        return parse(BusinessDataServiceHelper.load(billIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityNumber)));
    }
}
