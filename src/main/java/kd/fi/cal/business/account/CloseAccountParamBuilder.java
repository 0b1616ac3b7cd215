/*
 * Builds one CloseAccountParam per selected owner row of the close form and supplies lookups that
 * closing and settlement both use. build reads the checked entries and the book-date statuses once
 * and hands the same two lists to every parameter. getUpdateBillStatus asks isUpdateInvDate for
 * each of statuses "A" and "B", and isUpdateInvDate finds the matching check item by its number.
 * Two static queries serve the form: each cal org's latest current-period end date, and each
 * owner's leaf close record.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CloseAccountParam;

/**
 * 由关账界面（cal_closeaccount）的数据构造关账参数，及关账界面用到的日期取数
 */
public class CloseAccountParamBuilder {

    /** 关账记录（每次关账一条，isleaf 为货主最近的一条） */
    static final String CLOSE_TABLE = "cal_closeaccounttable";
    /** 检查“暂存/提交状态库存单据”的检查项编码前缀，后接单据状态 A/B */
    private static final String UNAUDIT_CHECKITEM = "cal_unaudit_invbill_";

    /**
     * The form data is read on each build call, not copied.
     */
    private final DynamicObject closeFormData;
    /**
     * Must be set before build; otherwise every parameter carries a null query scheme, and the
     * close log stores it as is.
     */
    private Long querySchemeId;

    public CloseAccountParamBuilder(DynamicObject closeFormData) {
        this.closeFormData = closeFormData;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    /**
     * 每个选中的货主行一组参数
     */
    public CloseAccountParam[] build(int[] selectedRowIndexes) {
        // Each selected index points into entryentity; an index outside the collection fails here.
        DynamicObjectCollection rows = closeFormData.getDynamicObjectCollection("entryentity");
        List<DynamicObject> checkEntries = getCheckedEntries(closeFormData);
        List<String> updateBillStatus = getUpdateBillStatus(closeFormData);
        CloseAccountParam[] params = new CloseAccountParam[selectedRowIndexes.length];
        for (int i = 0; i < selectedRowIndexes.length; i++) {
            DynamicObject row = rows.get(selectedRowIndexes[i]);
            CloseAccountParam param = new CloseAccountParam();
            param.setOwnerId(row.getLong("owner.id"));
            param.setCalOrgId(row.getLong("calorg.id"));
            param.setCloseDate(row.getDate("closedate"));
            param.setQuerySchemeId(querySchemeId);
            // All parameters share the same list instances for check entries and bill statuses.
            param.setCheckEntries(checkEntries);
            param.setUpdateBillStatus(updateBillStatus);
            params[i] = param;
        }
        return params;
    }

    /**
     * 勾选了的检查项行（关账、结账界面的 checkentry）
     */
    static List<DynamicObject> getCheckedEntries(DynamicObject formData) {
        List<DynamicObject> checkEntries = new ArrayList<>(16);
        for (DynamicObject checkRow : formData.getDynamicObjectCollection("checkentry")) {
            // Rows with no check item are dropped even if ticked, so every entry passed on has an
            // item for runCheckItems to read.
            if (checkRow.getBoolean("ischeck") && checkRow.getDynamicObject("checkitem") != null) {
                checkEntries.add(checkRow);
            }
        }
        return checkEntries;
    }

    /**
     * 记账日期要改到关账日期（结账期间结束日期）后一天的单据状态：未检查的 A 暂存、B 提交
     */
    static List<String> getUpdateBillStatus(DynamicObject formData) {
        List<String> updateBillStatus = new ArrayList<>(2);
        // Only statuses "A" and "B" are checked, and they are always added in that order.
        for (String billStatus : new String[]{"A", "B"}) {
            if (isUpdateInvDate(formData, billStatus)) {
                updateBillStatus.add(billStatus);
            }
        }
        return updateBillStatus;
    }

    /**
     * 是否不检查该状态（A 暂存、B 提交）的库存单据：检查项列表中有该检查项而未勾选时，
     * 关账会把该状态的库存与核算单据记账日期改为关账日期后一天
     */
    public static boolean isUpdateInvDate(DynamicObject formData, String billStatus) {
        for (DynamicObject row : formData.getDynamicObjectCollection("checkentry")) {
            DynamicObject checkItem = row.getDynamicObject("checkitem");
            // The first row whose item number is the prefix plus the status decides: if that row
            // is unticked the result is true, so the status joins the book-date list.
            if (checkItem != null && (UNAUDIT_CHECKITEM + billStatus).equals(checkItem.getString("number"))) {
                return !row.getBoolean("ischeck");
            }
        }
        // If no such check item is listed, bills in that status are left as they are.
        return false;
    }

    /**
     * 核算组织 → 其可用成本账簿当前期间的最大结束日期；没有当前期间的核算组织不在其中
     */
    public static Map<Long, Date> getCalOrgCurPeriodMaxEndDateMap(Set<Long> calOrgIds) {
        // Maps each cost account id to its cal org, because current periods are looked up per
        // account.
        Map<Long, Long> accountCalOrgMap = new HashMap<>(16);
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        // Only enabled cost accounts count toward the end date.
        filter.and("enable", "=", Boolean.TRUE);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", filter.toArray())) {
            accountCalOrgMap.put(account.getLong("id"), account.getLong("calorg"));
        }
        Map<Long, Date> maxEndDateMap = new HashMap<>(16);
        // A cal org with two accounts whose current periods end at different times keeps the later
        // end date.
        for (Map.Entry<Long, DynamicObject> entry : PeriodHelper.getCurrentPeriods(accountCalOrgMap.keySet()).entrySet()) {
            Long calOrgId = accountCalOrgMap.get(entry.getKey());
            Date endDate = entry.getValue().getDate("enddate");
            Date maxDate = maxEndDateMap.get(calOrgId);
            if (maxDate == null || endDate.after(maxDate)) {
                maxEndDateMap.put(calOrgId, endDate);
            }
        }
        return maxEndDateMap;
    }

    /**
     * 货主 → 最近一次的关账记录（closedate）；未关过账的货主不在其中
     */
    public static Map<Long, DynamicObject> getOwnerIdLastCloseAcctDycMap(Set<Long> ownerIds) {
        // The owner ids are copied into a new set before they go into the filter.
        QFilter filter = new QFilter("owner", "in", new HashSet<>(ownerIds));
        // Only leaf records are loaded; if an owner had two, the one loaded last would win the map
        // entry.
        filter.and("isleaf", "=", Boolean.TRUE);
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(CLOSE_TABLE, "owner,calorg,closedate,isleaf",
                filter.toArray())) {
            map.put(record.getLong("owner.id"), record);
        }
        return map;
    }
}
