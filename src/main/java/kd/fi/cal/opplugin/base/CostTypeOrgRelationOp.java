/*
 * Handles operations on the cost-type/organization relation form inside the operation transaction,
 * dispatched by operation key and using only the first data entity. save copies FIELDS from form
 * rows into cal_bd_costtypeorg. confirm marks the listed ids as confirmed with the current time.
 * costtypeupdate ends an existing relation at the effect time and adds its successor.
 * synmultifactory copies organization-level relations to storage organizations. The last two share
 * copy, which creates confirmed objects with a fixed far-future invalid date. Unknown keys do
 * nothing.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本类型与组织对应关系（cal_costtypeorg_relation）的保存、确认、变更与同步多工厂操作，写入 cal_bd_costtypeorg。
 * 界面插件在表头传入要处理的行：updateids（保存时更新的已存行）、contirmids（确认的行）、
 * costtypeupdateid/targetcosttypeid/effectime（变更）、targetcalorgid（同步多工厂的核算组织）
 */
public class CostTypeOrgRelationOp extends AbstractOperationServicePlugIn {

    private static final String ENTITY = "cal_bd_costtypeorg";
    private static final String[] FIELDS = {"costaccount", "calorg", "storageorgunit", "costtype", "effectdate", "invaliddate"};
    private static final String CONFIRMED = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject form = e.getDataEntities()[0];
        switch (e.getOperationKey()) {
            case "save":
                save(form);
                break;
            case "confirm":
                // contirmids is the header field name as stored on the form.
                confirm(ids(form.getString("contirmids")));
                break;
            case "costtypeupdate":
                changeCostType(Long.parseLong(form.getString("costtypeupdateid")), form.getLong("targetcosttypeid"),
                        new Date(form.getLong("effectime")));
                break;
            case "synmultifactory":
                synMultiFactory(Long.parseLong(form.getString("targetcalorgid")));
                break;
            default:
                break;
        }
    }

    /**
     * 新增行全部保存（未确认），已存行只更新 updateids 所列的行
     */
    private void save(DynamicObject form) {
        Set<Long> updateIds = new HashSet<>(ids(form.getString("updateids")));
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject row : form.getDynamicObjectCollection("entryentity")) {
            long id = row.getLong("id");
            DynamicObject relation;
            // id 0 marks a row not yet saved; it becomes a new unconfirmed relation (bizstatus
            // "0"). Existing rows missing from updateids are skipped even if edited.
            if (id == 0L) {
                relation = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                relation.set("bizstatus", "0");
            } else if (updateIds.contains(id)) {
                relation = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            } else {
                continue;
            }
            for (String field : FIELDS) {
                relation.set(field, row.get(field));
            }
            saves.add(relation);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private void confirm(List<Long> ids) {
        DynamicObject[] relations = BusinessDataServiceHelper.load(ENTITY, "bizstatus,confirmdate",
                new QFilter("id", "in", ids).toArray());
        Date now = TimeServiceHelper.now();
        for (DynamicObject relation : relations) {
            relation.set("bizstatus", CONFIRMED);
            relation.set("confirmdate", now);
        }
        SaveServiceHelper.save(relations);
    }

    /**
     * 原对应关系在生效时间失效，新成本类型自生效时间起生效（已确认）
     */
    private void changeCostType(long id, long targetCostTypeId, Date effectTime) {
        DynamicObject old = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        // copy sets confirmed and the far-future invalid date; the cost type and effect date are
        // then replaced. The old relation's invaliddate equals the new one's effectdate, so the
        // periods meet at effectTime. Both are saved in one call.
        DynamicObject target = copy(old);
        target.set("costtype", targetCostTypeId);
        target.set("effectdate", effectTime);
        target.set("confirmdate", effectTime);
        old.set("invaliddate", effectTime);
        SaveServiceHelper.save(new DynamicObject[]{old, target});
    }

    /**
     * 核算组织级（库存组织为空）的有效对应关系，同步到其核算的每个还没有对应关系的库存组织
     */
    private void synMultiFactory(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("bizstatus", "=", CONFIRMED);
        // Only confirmed relations not yet invalid at the current time are considered.
        filter.and("invaliddate", ">", TimeServiceHelper.now());
        DynamicObject[] relations = BusinessDataServiceHelper.load(ENTITY, String.join(",", FIELDS), filter.toArray());
        // Keys are "costAccountId@storageOrgId" and hold every cost account/storage organization
        // pair already covered.
        Set<String> existing = new HashSet<>();
        for (DynamicObject relation : relations) {
            existing.add(relation.getLong("costaccount.id") + "@" + relation.getLong("storageorgunit.id"));
        }
        List<Long> storageOrgIds = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject relation : relations) {
            if (relation.getDynamicObject("storageorgunit") != null) {
                continue;
            }
            for (Long storageOrgId : storageOrgIds) {
                // add returns false for a covered pair, so existing relations are not duplicated,
                // and two organization-level rows for one cost account give one copy per storage
                // organization. For example, rows for storage 20 with storages [20, 21] copy only
                // to 21.
                if (existing.add(relation.getLong("costaccount.id") + "@" + storageOrgId)) {
                    DynamicObject factory = copy(relation);
                    factory.set("storageorgunit", storageOrgId);
                    // The copy keeps the source's effectdate but is confirmed at the current time.
                    factory.set("confirmdate", TimeServiceHelper.now());
                    saves.add(factory);
                }
            }
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private static DynamicObject copy(DynamicObject relation) {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : FIELDS) {
            copy.set(field, relation.get(field));
        }
        copy.set("invaliddate", DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59));
        copy.set("bizstatus", CONFIRMED);
        return copy;
    }

    private static List<Long> ids(String ids) {
        List<Long> list = new ArrayList<>();
        // A blank string gives an empty list; tokens are trimmed, and a non-numeric token throws
        // NumberFormatException.
        if (StringUtils.isNotBlank(ids)) {
            Arrays.stream(ids.split(",")).forEach(id -> list.add(Long.parseLong(id.trim())));
        }
        return list;
    }
}
