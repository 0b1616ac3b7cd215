/*
 * Posts cost records and cost adjustments into period balance rows and their per-sub-element
 * detail rows, and rebuilds the newer single-row balance totals. postCostRecords turns each
 * qualifying cost record entry into a Posting that carries only the cost change since its last
 * snapshot, and drops its quantity once any snapshot exists; the adjustment path builds income
 * Postings directly. post loads the balance rows and details of the affected accounts and
 * materials, gets or splits out the row of each posting's period through periodRow, and carries
 * the amount into that row and into the opening and closing of every later row. All grouping
 * relies on dimKey over the same dimension list.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 老余额表（cal_balance 及要素明细 cal_balance_detail）的更新。
 * 余额行按成本账簿与库存维度分组，每行覆盖期间 period 至 endperiod 之前（yyyymm，endperiod 为下一行的期间，999999 为至今）；
 * 入库成本记录计入本期收入，出库计入本期发出，并结转到以后各期的期初、期末。
 * 每条成本记录要素明细计入余额的成本记在余额快照 cal_balance_snapshoot（mainid = 要素明细 id）中，
 * 成本记录的成本改变后只把差额计入余额；没有快照的成本记录分录连同数量一起计入。
 * 没有要素明细的成本记录分录以分录的实际成本计入，快照记在分录上（mainid = 分录 id）。
 */
public class BalanceCalculator {

    private static final String BAL = "cal_balance";
    private static final String DETAIL = "cal_balance_detail";
    private static final String SNAP = "cal_balance_snapshoot";
    /**
     * Closing period of the last row in a group: periodRow gives it to a new row with no later
     * row, and a split passes it on to whichever row ends up last.
     */
    private static final int OPEN_PERIOD = 999999;
    /** 成本记录表头上的维度，其余维度在分录上 */
    private static final Set<String> HEAD_DIMS = new HashSet<>(Arrays.asList("costaccount"));

    /**
     * Dimension field names; their order fixes the layout of dimKey and of every select alias, and
     * setDims copies exactly these fields onto new rows.
     */
    private final List<String> dims = CalBalanceModelHelper.getDimFieldList(false);

    /**
     * 余额重算：按这些成本记录分录（已删除其余额与要素明细快照）重新计入余额
     */
    public void updateBalance4CostRecordReCal(Set<Long> costRecordEntryIds, Set<Long> costRecordIds) {
        // Only entry-keyed snapshots are removed here, so entries without element details post
        // their full cost and quantity again; detail snapshots must already be gone, otherwise
        // only differences are posted and the quantity is skipped.
        DeleteServiceHelper.delete(SNAP, new QFilter("mainid", "in", costRecordEntryIds).toArray());
        postCostRecords(costRecordEntryIds);
    }

    /**
     * 成本记录分录的成本被更新（入库核算、异常成本处理、费用分摊等）后，把变化计入余额
     */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum src) {
        // The balance filter drops entries that are not audited, that are split-created or
        // initial, or whose business type does not update the balance, and these leave the balance
        // unchanged.
        postCostRecords(Arrays.asList(entryIds));
    }

    /**
     * 余额重算：把成本调整单分录的调整金额（按子要素分录）计入余额的本期收入成本
     */
    public void updateBalance4CostAdjustReCal(Object[] adjustEntryIds) {
        // The cost account is read from the bill head and every other dimension from the entry,
        // each aliased by its own name so dimKey and setDims can read the row.
        StringBuilder select = new StringBuilder("entryentity.id entryid,period.periodyear periodyear,"
            + "period.periodnumber periodnumber,entryentity.adjustamt adjustamt,entryentity.subentryentity.costelement "
            + "costelement,entryentity.subentryentity.costsubelement costsubelement,entryentity.subentryentity.sub_adjustamt subamt");
        for (String dim : dims) {
            select.append(',').append("costaccount".equals(dim) ? "" : "entryentity.").append(dim).append(' ').append(dim);
        }
        Map<Long, Posting> postings = new LinkedHashMap<>(16);
        // The query joins sub-entries, so an entry with several sub-entries comes back once per
        // sub-entry.
        for (DynamicObject row : QueryServiceHelper.query("cal_costadjustbill", select.toString(),
                new QFilter("entryentity.id", "in", adjustEntryIds).toArray())) {
            // Adjustments are always posted as income and carry no quantity, so only periodin cost
            // and the costs of later balances move.
            Posting p = postings.computeIfAbsent(row.getLong("entryid"), k -> new Posting(row, true));
            // Assigned rather than added because each repeated row carries the same entry amount:
            // an entry of 30 with sub-entries of 20 and 10 arrives twice and still posts 30, not
            // 60.
            p.cost = num(row.get("adjustamt"));
            // A sub-entry without a sub element adds nothing to the detail rows, while the entry
            // total still includes its amount; two sub-entries with the same sub element keep only
            // the last amount.
            if (row.getLong("costsubelement") != 0L) {
                p.subCosts.put(row.getLong("costsubelement"),
                    new BigDecimal[]{BigDecimal.valueOf(row.getLong("costelement")), num(row.get("subamt"))});
            }
        }
        post(postings.values());
    }

    /**
     * 新余额表（cal_bal）：按成本记录（单据状态为 billStatus）所在的维度组，由全部计入余额的成本记录重算结存数量与成本
     */
    public void updateNewBalance(Set<Long> costRecordIds, String billStatus) {
        // Only records in the given status decide which dimension groups are rewritten; the totals
        // themselves come from audited records alone.
        QFilter touched = new QFilter("id", "in", costRecordIds);
        touched.and("billstatus", "=", billStatus);
        Map<String, DynamicObject> keys = new HashMap<>(16);
        Set<Object> accounts = new HashSet<>(4);
        Set<Object> materials = new HashSet<>(16);
        // Records sharing a dimension group collapse to one key, and the last row is kept as the
        // source of dimension values for a new balance.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", costRecordSelect(), touched.toArray())) {
            keys.put(dimKey(row), row);
            accounts.add(row.get("costaccount"));
            materials.add(row.get("material"));
        }
        // The sum query covers every group of these accounts and materials, wider than the touched
        // keys; groups outside keys are summed but never written.
        QFilter all = balanceRecordFilter(new QFilter("costaccount", "in", accounts));
        all.and("entry.material", "in", materials);
        Map<String, BigDecimal[]> sums = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", costRecordSelect(), all.toArray())) {
            BigDecimal[] sum = sums.computeIfAbsent(dimKey(row), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            // Anything not IN counts as outgoing: IN 10 at 100 and OUT 4 at 40 give a balance of 6
            // at 60.
            BigDecimal sign = "IN".equals(row.getString("calbilltype")) ? BigDecimal.ONE : BigDecimal.ONE.negate();
            sum[0] = sum[0].add(num(row.get("baseqty")).multiply(sign));
            sum[1] = sum[1].add(num(row.get("actualcost")).multiply(sign));
        }
        Map<String, DynamicObject> bals = new HashMap<>(16);
        QFilter balFilter = new QFilter("costaccount", "in", accounts).and("material", "in", materials);
        // Existing balances are matched by the same key, so a later row with a duplicate key
        // replaces an earlier one in the map.
        for (DynamicObject bal : BusinessDataServiceHelper.load("cal_bal", null, balFilter.toArray())) {
            bals.put(dimKey(bal), bal);
        }
        List<DynamicObject> changed = new ArrayList<>(keys.size());
        for (Map.Entry<String, DynamicObject> key : keys.entrySet()) {
            DynamicObject bal = bals.get(key.getKey());
            if (bal == null) {
                bal = BusinessDataServiceHelper.newDynamicObject("cal_bal");
                setDims(bal, key.getValue());
            }
            // A touched group with no qualifying records, for instance when billStatus is not the
            // audited status C, gets zero totals instead of keeping its old ones.
            BigDecimal[] sum = sums.getOrDefault(key.getKey(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            bal.set("baseqty_bal", sum[0]);
            bal.set("actualcost_bal", sum[1]);
            changed.add(bal);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * Selects one row per cost record entry, with head dimensions taken from the head and the rest
     * from the entry, each aliased to its dimension name; period year and number feed Posting's
     * yyyymm.
     */
    private String costRecordSelect() {
        StringBuilder select = new StringBuilder("entry.id entryid,calbilltype,period.periodyear periodyear,"
            + "period.periodnumber periodnumber,entry.baseqty baseqty,entry.actualcost actualcost");
        for (String dim : dims) {
            select.append(',').append(HEAD_DIMS.contains(dim) ? "" : "entry.").append(dim).append(' ').append(dim);
        }
        return select.toString();
    }

    /**
     * 计入余额的成本记录：已审核、非拆分生成、非期初单据、业务类型更新余额
     */
    private static QFilter balanceRecordFilter(QFilter filter) {
        // The conditions are added to the filter passed in, and that same object is returned, so
        // callers keep chaining onto it.
        filter.and("billstatus", "=", "C");
        filter.and("issplitcreate", "=", Boolean.FALSE);
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
        return filter;
    }

    /**
     * Copies dimension values except empty ones (null or a zero key), which stay at the new
     * object's defaults.
     */
    private void setDims(DynamicObject target, DynamicObject source) {
        for (String dim : dims) {
            Object value = source.get(dim);
            if (!"".equals(key(value))) {
                target.set(dim, value);
            }
        }
    }

    /**
     * Snapshots let repeated calls post only changes: a second call with unchanged costs finds
     * differences of zero and, because snapshots now exist, zero quantity.
     */
    private void postCostRecords(Collection<?> entryIds) {
        QFilter filter = balanceRecordFilter(new QFilter("entry.id", "in", entryIds));
        Map<Long, Posting> postings = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", costRecordSelect(), filter.toArray())) {
            Posting p = new Posting(row, "IN".equals(row.getString("calbilltype")));
            p.qty = num(row.get("baseqty"));
            postings.put(row.getLong("entryid"), p);
        }
        // When nothing qualified, no balance or snapshot is touched.
        if (postings.isEmpty()) {
            return;
        }
        // Details are loaded only for qualifying entries, so postings.get below always finds the
        // entry.
        DynamicObject[] details = BusinessDataServiceHelper.load("cal_costrecord_detail",
            "id,entryid,costelement,costsubelement,actualcost", new QFilter("entryid", "in", postings.keySet()).toArray());
        // Snapshots are keyed either by detail id or by entry id, so one lookup covers both kinds.
        Set<Long> detailIds = new HashSet<>(postings.keySet());
        for (DynamicObject detail : details) {
            detailIds.add(detail.getLong("id"));
        }
        Map<Long, DynamicObject> snaps = new HashMap<>(16);
        for (DynamicObject snap : BusinessDataServiceHelper.load(SNAP, "id,mainid,actualcost",
                new QFilter("mainid", "in", detailIds).toArray())) {
            snaps.put(snap.getLong("mainid"), snap);
        }
        List<DynamicObject> changedSnaps = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            Posting p = postings.get(detail.getLong("entryid"));
            DynamicObject snap = snaps.get(detail.getLong("id"));
            // A detail seen for the first time posts its whole cost; an existing snapshot marks
            // the entry as already posted, so its quantity is not posted again.
            if (snap == null) {
                snap = BusinessDataServiceHelper.newDynamicObject(SNAP);
                snap.set("mainid", detail.getLong("id"));
            } else {
                p.posted = true;
            }
            BigDecimal cost = num(detail.get("actualcost"));
            // Example: a detail snapshotted at 30 that now costs 36 adds 6 to the entry and to its
            // sub element; a new detail of 30 adds 30.
            BigDecimal diff = cost.subtract(num(snap.get("actualcost")));
            p.cost = p.cost.add(diff);
            // Details sharing a sub element are summed into one slot; sub element 0 collects
            // details without one.
            long subElement = detail.getLong("costsubelement_id");
            BigDecimal[] sub = p.subCosts.computeIfAbsent(subElement,
                k -> new BigDecimal[]{BigDecimal.valueOf(detail.getLong("costelement_id")), BigDecimal.ZERO});
            sub[1] = sub[1].add(diff);
            snap.set("actualcost", cost);
            changedSnaps.add(snap);
        }
        // An entry without details posts its own actual cost against its entry snapshot; an entry
        // with details and an old entry snapshot reverses that snapshot to zero, so a move from
        // entry cost to detail costs nets out; an entry with details and no entry snapshot is
        // skipped.
        for (Map.Entry<Long, Posting> e : postings.entrySet()) {
            Posting p = e.getValue();
            DynamicObject snap = snaps.get(e.getKey());
            if (snap != null) {
                p.posted = true;
            } else if (p.subCosts.isEmpty()) {
                snap = BusinessDataServiceHelper.newDynamicObject(SNAP);
                snap.set("mainid", e.getKey());
            } else {
                continue;
            }
            // Example: an entry without details, snapshotted at 60 and now at 60.01, adds 0.01;
            // with details, an old entry snapshot of 60 is posted as -60 and reset to 0.
            BigDecimal cost = p.subCosts.isEmpty() ? num(p.source.get("actualcost")) : BigDecimal.ZERO;
            p.cost = p.cost.add(cost.subtract(num(snap.get("actualcost"))));
            snap.set("actualcost", cost);
            changedSnaps.add(snap);
        }
        // Quantity is posted only the first time an entry reaches the balance, when no snapshot of
        // any kind existed.
        for (Posting p : postings.values()) {
            if (p.posted) {
                p.qty = BigDecimal.ZERO;
            }
        }
        post(postings.values());
        // Snapshots are saved only after post returns, so if posting throws they still hold the
        // old costs.
        SaveServiceHelper.save(changedSnaps.toArray(new DynamicObject[0]));
    }

    private void post(Collection<Posting> postings) {
        if (postings.isEmpty()) {
            return;
        }
        Set<Object> accounts = new HashSet<>(4);
        Set<Object> materials = new HashSet<>(16);
        for (Posting p : postings) {
            accounts.add(p.source.get("costaccount"));
            materials.add(p.source.get("material"));
        }
        QFilter filter = new QFilter("costaccount", "in", accounts);
        filter.and("material", "in", materials);
        Map<String, List<DynamicObject>> groups = new HashMap<>(16);
        Set<Long> balIds = new HashSet<>(16);
        // Rows come sorted by period, which periodRow relies on when it picks the first later row.
        for (DynamicObject bal : BusinessDataServiceHelper.load(BAL, null, filter.toArray(), "period")) {
            groups.computeIfAbsent(dimKey(bal), k -> new ArrayList<>(4)).add(bal);
            balIds.add(bal.getLong("id"));
        }
        Map<Long, Map<Long, DynamicObject>> details = new HashMap<>(16);
        // All details of those rows are loaded up front and held per row by sub element id, so one
        // sub element always reuses one detail.
        for (DynamicObject detail : BusinessDataServiceHelper.load(DETAIL, null,
                new QFilter("balid", "in", balIds).toArray())) {
            details.computeIfAbsent(detail.getLong("balid"), k -> new HashMap<>(4))
                .put(detail.getLong("costsubelement_id"), detail);
        }
        // Keyed by primary key so a row touched by several postings is saved once.
        Map<Object, DynamicObject> changed = new LinkedHashMap<>(16);
        for (Posting p : postings) {
            // A group with no balance yet gets an empty list kept in groups, so a second posting
            // for it finds the row the first one created.
            List<DynamicObject> rows = groups.computeIfAbsent(dimKey(p.source), k -> new ArrayList<>(4));
            DynamicObject target = periodRow(rows, p, details);
            BigDecimal sign = p.in ? BigDecimal.ONE : BigDecimal.ONE.negate();
            String dir = p.in ? "periodin" : "periodout";
            // In and out columns take the amounts unsigned; the sign only applies to opening and
            // closing balances.
            add(target, dir + "qty", p.qty);
            add(target, dir + "actualcost", p.cost);
            // Rows before the posting period are left alone. Example: an outgoing 4 at 40 in
            // 202402 adds 4 and 40 to periodout of the 202402 row and subtracts them from its
            // closing, then subtracts them from both the opening and the closing of a 202403 row.
            for (DynamicObject row : rows) {
                if (row.getInt("period") < p.period) {
                    continue;
                }
                String side = row == target ? "periodend" : "periodbegin";
                for (String prefix : row == target ? new String[]{side} : new String[]{side, "periodend"}) {
                    add(row, prefix + "qty", p.qty.multiply(sign));
                    add(row, prefix + "actualcost", p.cost.multiply(sign));
                }
                // Detail rows follow the same rule per sub element and are created on demand for
                // rows that lack that sub element.
                for (Map.Entry<Long, BigDecimal[]> sub : p.subCosts.entrySet()) {
                    DynamicObject detail = detail(row, sub.getKey(), sub.getValue()[0].longValue(), details);
                    BigDecimal cost = sub.getValue()[1];
                    if (row == target) {
                        add(detail, dir + "actualcost", cost);
                    } else {
                        add(detail, "periodbeginactualcost", cost.multiply(sign));
                    }
                    add(detail, "periodendactualcost", cost.multiply(sign));
                }
                changed.put(row.getPkValue(), row);
            }
        }
        // Balance rows are saved before details; every loaded detail is saved again whether it
        // changed or not.
        SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        List<DynamicObject> allDetails = new ArrayList<>(16);
        for (Map<Long, DynamicObject> rowDetails : details.values()) {
            allDetails.addAll(rowDetails.values());
        }
        SaveServiceHelper.save(allDetails.toArray(new DynamicObject[0]));
    }

    /**
     * 维度组内期间 p.period 的余额行：没有时从覆盖该期间的行拆出（带上期末余额作期初），或新建
     */
    private DynamicObject periodRow(List<DynamicObject> rows, Posting p, Map<Long, Map<Long, DynamicObject>> details) {
        // Rows are in period order: cover is the row whose range strictly contains the period, and
        // later is the first row after it.
        DynamicObject cover = null;
        DynamicObject later = null;
        for (DynamicObject row : rows) {
            int period = row.getInt("period");
            // An exact match is reused without any split.
            if (period == p.period) {
                return row;
            }
            if (period < p.period && row.getInt("endperiod") > p.period) {
                cover = row;
            } else if (period > p.period && later == null) {
                later = row;
            }
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(BAL);
        // The id is drawn now so details can refer to the row through balid before it is saved.
        row.set("id", DB.genLongId("t_cal_balance"));
        setDims(row, p.source);
        row.set("period", p.period);
        // Example: a row from 202401 to 999999 closing at 10 and 100, posted for 202402, becomes
        // 202401 to 202402, and the new 202402 to 999999 row opens and closes at 10 and 100 before
        // the posting moves it.
        if (cover != null) {
            row.set("endperiod", cover.getInt("endperiod"));
            cover.set("endperiod", p.period);
            for (String field : new String[]{"qty", "actualcost"}) {
                row.set("periodbegin" + field, cover.get("periodend" + field));
                row.set("periodend" + field, cover.get("periodend" + field));
            }
            // Each sub element's closing cost on the covering row becomes the opening and closing
            // cost of a new detail on the new row, so detail totals continue across the split.
            for (DynamicObject coverDetail : details.getOrDefault(cover.getLong("id"), new HashMap<>()).values()) {
                DynamicObject detail = detail(row, coverDetail.getLong("costsubelement_id"),
                    coverDetail.getLong("costelement_id"), details);
                detail.set("periodbeginactualcost", coverDetail.get("periodendactualcost"));
                detail.set("periodendactualcost", coverDetail.get("periodendactualcost"));
            }
        } else {
            // Without a covering row the new row opens at zero and runs to the next row's period,
            // or stays open if none follows.
            row.set("endperiod", later == null ? OPEN_PERIOD : later.getInt("period"));
        }
        rows.add(row);
        // Re-sorting keeps the period order that the posting loop and later periodRow calls rely
        // on.
        rows.sort((a, b) -> Integer.compare(a.getInt("period"), b.getInt("period")));
        if (cover != null) {
            // The shortened covering row is saved at once: it lies before the posting period, so
            // this posting's loop never adds it to its own save list.
            SaveServiceHelper.save(new DynamicObject[]{cover});
        }
        return row;
    }

    private DynamicObject detail(DynamicObject bal, long subElement, long element,
            Map<Long, Map<Long, DynamicObject>> details) {
        // Gets or creates a balance row's detail for one sub element; a created detail is
        // registered in details so post saves it together with the loaded ones.
        return details.computeIfAbsent(bal.getLong("id"), k -> new HashMap<>(4)).computeIfAbsent(subElement, k -> {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            detail.set("id", DB.genLongId("t_cal_balance_detail"));
            detail.set("balid", bal.getLong("id"));
            // A zero sub element or element leaves that reference unset, while the map still keys
            // the detail under 0.
            if (subElement != 0L) {
                detail.set("costsubelement", subElement);
            }
            if (element != 0L) {
                detail.set("costelement", element);
            }
            return detail;
        });
    }

    /**
     * A field that is still null counts as zero.
     */
    private static void add(DynamicObject obj, String field, BigDecimal value) {
        obj.set(field, num(obj.get(field)).add(value));
    }

    private static BigDecimal num(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    /**
     * Appends each dimension's key followed by a bar: for values 3000000011 and 81 in that order
     * it gives 3000000011|81|, and an empty dimension leaves just the bar.
     */
    private String dimKey(DynamicObject obj) {
        StringBuilder key = new StringBuilder();
        for (String dim : dims) {
            key.append(key(obj.get(dim))).append('|');
        }
        return key.toString();
    }

    /**
     * References reduce to their primary key, and null and 0 both map to the empty string, so an
     * unset field and a zero reference fall into one group.
     */
    private static String key(Object value) {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String text = v == null ? "" : v.toString();
        return "0".equals(text) ? "" : text;
    }

    /**
     * 计入余额的一笔：维度、期间（yyyymm）、收入或发出、数量与成本（按子要素：[要素, 成本]）
     */
    private final class Posting {
        /**
         * The query row the posting came from; post and periodRow read its dimension values, and
         * setDims copies them onto new rows.
         */
        final DynamicObject source;
        final int period;
        final boolean in;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        /**
         * True once any snapshot of the entry existed; postCostRecords then zeroes qty.
         */
        boolean posted;
        final Map<Long, BigDecimal[]> subCosts = new HashMap<>(4);

        Posting(DynamicObject row, boolean in) {
            this.source = row;
            // Period as yyyymm: year 2024 and number 2 give 202402, which compares in time order
            // as an int.
            this.period = row.getInt("periodyear") * 100 + row.getInt("periodnumber");
            this.in = in;
        }
    }
}
