/*
 * Closes and reopens accounts owner by owner, using close records in which the row with isleaf
 * true is each owner's latest close. Closing loads every owner's leaf record in one query. It then
 * checks the new date against that record and runs the checked audit items. On success it moves
 * the book date of unchecked bills past the close date, clears isleaf on the old record and saves
 * a new leaf record. Reopening deletes the leaf record and promotes the newest remaining one.
 * Every owner, whether it passes or fails, ends in finish, which fills the returned failure map
 * and writes one log row.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.DateUtils;

/**
 * 关账与反关账：维护货主的关账记录（cal_closeaccounttable），每个货主写一条关账日志（cal_closeaccountlog）
 */
public class CloseAccountFacade {

    /**
     * Shared with CloseAccountParamBuilder so the leaf lookup and these writes use the same
     * entity.
     */
    private static final String CLOSE_TABLE = CloseAccountParamBuilder.CLOSE_TABLE;
    /** 关账检查的稽核任务 */
    private static final long CHECK_TASK_ID = 1255063777360084992L;
    /** 检查项级别：错误（有异常数据时不能关账） */
    private static final String ERROR_LEVEL = "2";
    /** 关账时修改记账日期的库存单据 */
    private static final String[] INV_BILLS = {"im_purinbill", "im_saloutbill", "im_ospurinbill", "im_mdc_ominbill"};

    /**
     * 关账：关账日期须晚于上次关账日期，新的关账记录成为货主最近的一条
     *
     * @return 失败的货主 → 原因
     */
    public Map<Long, String> doCloseAccount(CloseAccountParam[] params) {
        // Only failing owners are put here, so an empty map means every owner closed; a second
        // failure for the same owner id replaces the first message.
        Map<Long, String> failMap = new HashMap<>(16);
        // Loaded once before the loop and never refreshed, so each parameter is compared with the
        // leaf record as it stood when the call began.
        Map<Long, DynamicObject> lastMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(getOwnerIds(params));
        for (CloseAccountParam param : params) {
            // The owner is loaded only to put its name into the "already closed" message.
            DynamicObject owner = BusinessDataServiceHelper.loadSingle(param.getOwnerId(), "bos_org");
            DynamicObject last = lastMap.get(param.getOwnerId());
            String msg = null;
            if (param.getCloseDate() == null) {
                msg = ResManager.loadKDString("关账日期不能为空", "CloseAccountFacade_14", "fi-cal-business");
            } else if (last != null && !param.getCloseDate().after(last.getDate("closedate"))) {
                msg = String.format(ResManager.loadKDString("货主【%1$s】已关账", "CloseAccountFacade_20", "fi-cal-business"),
                        owner.getString("name"));
            } else {
                // Check items run only once the date is valid; the scope is this one cal org with
                // no cost accounts, and a null result means no error-level item found exceptions.
                msg = runCheckItems(CHECK_TASK_ID, param.getCheckEntries(),
                        new DataCheckParam(Collections.singletonList(param.getCalOrgId()), Collections.emptyList()),
                        ResManager.loadKDString("检查项【%1$s】有%2$s条异常数据，不能关账", "CloseAccountFacade_22", "fi-cal-business"));
            }
            if (msg == null) {
                // The owner id goes in as a one-element array because updateBookDate also serves
                // settlement, which passes all owners of a cost account.
                updateBookDate(param.getUpdateBillStatus(), param.getCloseDate(), param.getCalOrgId(), new Long[]{param.getOwnerId()});
                List<DynamicObject> records = new ArrayList<>(2);
                // Clearing isleaf on the previous record keeps at most one leaf per owner, which
                // getOwnerIdLastCloseAcctDycMap depends on.
                if (last != null) {
                    last.set("isleaf", Boolean.FALSE);
                    records.add(last);
                }
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(CLOSE_TABLE);
                record.set("owner", param.getOwnerId());
                record.set("calorg", param.getCalOrgId());
                record.set("closedate", param.getCloseDate());
                record.set("isleaf", Boolean.TRUE);
                records.add(record);
                // The demoted record and the new leaf are saved in one call.
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            }
            // The requested close date is logged even when the close failed.
            finish(param, "A", param.getCloseDate(), msg, failMap);
        }
        return failMap;
    }

    /**
     * 反关账：删除货主最近的关账记录，上一条记录成为最近的一条
     *
     * @return 失败的货主 → 原因
     */
    public Map<Long, String> doUnCloseAccount(CloseAccountParam[] params) {
        Map<Long, String> failMap = new HashMap<>(16);
        Map<Long, DynamicObject> lastMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(getOwnerIds(params));
        for (CloseAccountParam param : params) {
            DynamicObject last = lastMap.get(param.getOwnerId());
            String msg = null;
            Date closeDate = null;
            // No leaf record means the owner has never closed, or every close has already been
            // reopened.
            if (last == null) {
                DynamicObject owner = BusinessDataServiceHelper.loadSingle(param.getOwnerId(), "bos_org");
                msg = String.format(ResManager.loadKDString("货主编号【%1$s】名称【%2$s】未关账，不需要反关账",
                        "CloseAccountFacade_21", "fi-cal-business"), owner.getString("number"), owner.getString("name"));
            } else {
                // The date is read before the delete so the log can show which close was reopened.
                closeDate = last.getDate("closedate");
                DeleteServiceHelper.delete(CLOSE_TABLE, new QFilter("id", "=", last.getPkValue()).toArray());
                // The remaining records are sorted newest first, so index 0 becomes the new leaf;
                // if none remain, the owner's next close skips the date comparison.
                DynamicObject[] previous = BusinessDataServiceHelper.load(CLOSE_TABLE, "isleaf",
                        new QFilter("owner", "=", param.getOwnerId()).toArray(), "closedate desc");
                if (previous.length > 0) {
                    previous[0].set("isleaf", Boolean.TRUE);
                    SaveServiceHelper.save(new DynamicObject[]{previous[0]});
                }
            }
            // On failure closeDate stays null, so the log row has no date.
            finish(param, "B", closeDate, msg, failMap);
        }
        return failMap;
    }

    /**
     * 执行勾选的检查项（结果记入稽核任务 taskId 的稽核结果）；错误级别的检查项有异常数据时不能关账（结账），
     * 返回原因（failMsg 填入检查项名称、异常条数）
     */
    static String runCheckItems(long taskId, List<DynamicObject> checkEntries, DataCheckParam scope, String failMsg) {
        // checkItems stays index-aligned with checkEntries; the loop below pairs result i with
        // entry i and item i, so it relies on the executor returning results in submission order.
        List<DynamicObject> checkItems = new ArrayList<>(16);
        for (DynamicObject checkRow : checkEntries) {
            checkItems.add(checkRow.getDynamicObject("checkitem"));
        }
        List<DynamicObject> results = new DataCheckTaskExecutor().commitSync(new DataCheckTask(taskId, checkItems), scope);
        for (int i = 0; i < results.size(); i++) {
            DynamicObject result = results.get(i);
            // Only entries of level "2" whose result status is "B" block the close; other levels
            // are recorded in the task results only, and the first blocking item is the only one
            // reported.
            if (ERROR_LEVEL.equals(checkEntries.get(i).getString("level")) && "B".equals(result.getString("status"))) {
                // failMsg gets the item name as %1$s and the exception count as %2$s, so 3 bad
                // rows give a message naming the item and the number 3.
                return String.format(failMsg, checkItems.get(i).getString("name"), result.getInt("exceptioncount"));
            }
        }
        return null;
    }

    /**
     * 未检查的状态（暂存、提交）的库存单据（核算组织的库存组织的）与核算成本记录（货主的），记账日期不晚于关账日期（结账期间结束日期）的
     * 改为其后一天
     */
    static void updateBookDate(List<String> updateBillStatus, Date closeDate, long calOrgId, Long[] ownerIds) {
        // An empty list means every unaudited-bill check item is ticked or absent, so no book date
        // moves and no "in" filter is built on an empty list.
        if (updateBillStatus.isEmpty()) {
            return;
        }
        // nextDay is midnight after the close day, so "bookdate < nextDay" matches any time on the
        // close day: a bill booked late on that day moves to midnight of the following day.
        Date nextDay = org.apache.commons.lang3.time.DateUtils.addDays(DateUtils.getDayStartTime(closeDate), 1);
        QFilter filter = new QFilter("billstatus", "in", updateBillStatus);
        filter.and("bookdate", "<", nextDay);
        List<DynamicObject> bills = new ArrayList<>(16);
        // A copy is taken so that the calorg and owner conditions added below do not reach the
        // inventory bills, which are filtered by the storage orgs of the cal org instead.
        QFilter invFilter = filter.copy().and("org", "in", OrgHelper.getStorageOrgUnitByCalOrg(calOrgId));
        for (String entity : INV_BILLS) {
            bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, "bookdate", invFilter.toArray())));
        }
        // Cost records are limited by cal org and by entry owner, which is how settlement reaches
        // every owner of a cost account.
        filter.and("calorg", "=", calOrgId).and("entry.owner", "in", ownerIds);
        bills.addAll(Arrays.asList(BusinessDataServiceHelper.load("cal_costrecord", "bookdate", filter.toArray())));
        for (DynamicObject bill : bills) {
            bill.set("bookdate", nextDay);
        }
        // Only bookdate is loaded, and every matched inventory bill and cost record is saved in
        // one call.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    private static Set<Long> getOwnerIds(CloseAccountParam[] params) {
        Set<Long> ownerIds = new HashSet<>(16);
        for (CloseAccountParam param : params) {
            ownerIds.add(param.getOwnerId());
        }
        return ownerIds;
    }

    /**
     * 记录失败原因并写关账日志（operation：A 关账，B 反关账）
     */
    private static void finish(CloseAccountParam param, String operation, Date closeDate, String msg,
            Map<Long, String> failMap) {
        if (msg != null) {
            failMap.put(param.getOwnerId(), msg);
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_closeaccountlog");
        log.set("owner", param.getOwnerId());
        log.set("calorg", param.getCalOrgId());
        log.set("closedate", closeDate);
        log.set("operation", operation);
        // Result "A" marks success and "B" failure; on success the message is null.
        log.set("result", msg == null ? "A" : "B");
        log.set("message", msg);
        log.set("queryscheme", param.getQuerySchemeId());
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("optime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
