/*
 * Scheduled task that recalculates bills for one batch of a domain recalculation and records the
 * batch result in MulTaskCache. The job arguments carry the batch name, the operation-time key for
 * the cache, the booking date range as epoch milliseconds and a serialized cal_billdomain_recal
 * object. doTask turns that object into cost accounts, materials, lot numbers, an optional bill
 * filter and flags for DomainReCalHandle. It then runs the handle on one chosen entity or on three
 * fixed ones. execute writes a success or error message for the batch, which
 * MulTaskCache.getAndRemoveBatchMsg later picks up.
 */
package kd.fi.cal.formplugin.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.calculate.domain.DomainReCalHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * 本域单据重算Task
 */
public class DomainReCalTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String batchStr = (String) paramMap.get("BATCHSTR");

        //重算批次进度跟踪处理。
        String pageOpTime = (String) paramMap.get("CUROPTIME");
        // Keys are prefixed with CUROPTIME, so this value must match the one the page used to
        // register its batches.
        MulTaskCache recalCache = new MulTaskCache(pageOpTime);

        try {
            int entryCount = doTask(paramMap);
            recalCache.setBatchMsg(batchStr, batchStr + String.format("-sucess-entryCount[%s]", entryCount));
        } catch (Throwable e) {
            // The stack trace is stored for the page to show, and the throwable is rethrown so the
            // scheduler also sees the failure.
            recalCache.setBatchMsg(batchStr, batchStr + "-error：\r\n" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            throw e;
        }
    }

    private int doTask(Map<String, Object> paramMap){
        // Dates arrive in the map as long millisecond values, and the cast needs a Long there.
        Date curStartBookDate = new Date((long) paramMap.get("CURSTARTDATE"));
        Date curEndBookDate = new Date((long) paramMap.get("CURENDATE"));
        String DOMAINRECALDYCSTR = (String) paramMap.get("DOMAINRECALDYCSTR");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_billdomain_recal");
        Object[] domainReCalDycs = DynamicObjectSerializeUtil.deserialize(DOMAINRECALDYCSTR, entityType);
        // Only the first deserialized object is used.
        DynamicObject domainReCalDyc = (DynamicObject) domainReCalDycs[0];

        String entityName = getBill(domainReCalDyc);
        List<Long> costActIds = getCostActs(domainReCalDyc);
        List<Long> matIds = getMatIds(domainReCalDyc);
        Set<String> lotNums = getLotNums(domainReCalDyc);
        Date startDate = curStartBookDate;
        Date endDate = curEndBookDate;
        int updateBatch = domainReCalDyc.getInt("updatebatch");
        QFilter billFs = getBillFs(domainReCalDyc);
        DomainReCalHandle reCalHandle = new DomainReCalHandle();
        reCalHandle.setCostActIds(costActIds);
        reCalHandle.setMatIds(matIds);
        reCalHandle.setLotNums(lotNums);
        reCalHandle.setBillFs(billFs);
        reCalHandle.setStartDate(startDate);
        reCalHandle.setEndDate(endDate);
        reCalHandle.setUpdateBatch(updateBatch);
        boolean isMatchRangeDimAcct = domainReCalDyc.getBoolean("ismatchrangedimacct");
        reCalHandle.setIsMatchRangeDimAcct(isMatchRangeDimAcct);

        // With no bill chosen, the three entities are recalculated in this order. Otherwise only
        // the chosen bill's id is passed, the same string getBillFs uses to look up metadata.
        if (StringUtils.isBlank(entityName)) {
            reCalHandle.handle("cal_initbill");
            reCalHandle.handle("cal_costrecord_subentity");
            reCalHandle.handle("cal_costadjust_subentity");
        } else {
            reCalHandle.handle(getBill(domainReCalDyc));
        }
        return reCalHandle.getEntryCount();
    }

    private String getBill(DynamicObject domainReCalDyc) {
        DynamicObject bill = domainReCalDyc.getDynamicObject("bill");
        if (bill != null) return bill.getString("id");
        return null;
    }

    /**
     * Returns null, not an empty list, when no material is selected; getCostActs returns an empty
     * list instead.
     */
    private List<Long> getMatIds(DynamicObject domainReCalDyc) {
        List<Long> ids = new ArrayList<>(16);
        DynamicObjectCollection datas = domainReCalDyc.getDynamicObjectCollection("material");
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }
        ids = ids.isEmpty() ? null : ids;
        return ids;
    }

    private List<Long> getCostActs(DynamicObject domainReCalDyc) {
        List<Long> ids = new ArrayList<>(20);
        DynamicObjectCollection datas = domainReCalDyc.getDynamicObjectCollection("costaccounts");
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }

        return ids;
    }

    private Set<String> getLotNums(DynamicObject domainReCalDyc) {
        // lot takes precedence, and lot_tag is read only when lot is empty.
        String lotNumStr = domainReCalDyc.getString("lot");
        if (kd.bos.util.StringUtils.isEmpty(lotNumStr)) {
            lotNumStr = domainReCalDyc.getString("lot_tag");
        }

        Set<String> lotNums = new HashSet<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(lotNumStr)) {
            // Splits on runs of whitespace or line breaks, e.g. "A01 B02\nC03" gives {A01, B02,
            // C03}; the set drops duplicates.
            lotNums.addAll(Arrays.asList(lotNumStr.split("\\s+|[\\r\\n]+")));
        }
        return lotNums;
    }

    private QFilter getBillFs(DynamicObject domainReCalDyc) {
        String bill = getBill(domainReCalDyc);
        if (bill == null) return null;

        // filter_tag holds a JSON FilterCondition, which is built into a QFilter against the bill
        // entity's metadata. With no bill there is no filter.
        String filterTag = domainReCalDyc.getString("filter_tag");
        FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(bill), condition);
        fb.buildFilter();

        QFilter fs = fb.getQFilter();
        return fs;
    }
}
