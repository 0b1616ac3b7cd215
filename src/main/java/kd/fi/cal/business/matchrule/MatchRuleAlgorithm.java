/*
 * Pairs master objects with assistant objects using a loaded cal_matchrule. matchRules turns both
 * sides into lists of entry rows or whole bills, then tests every master against every assistant
 * with isMatch. isMatch needs every rule entry row to yield equal keys. Each field is read with
 * value, which walks up parent objects, and is normalized with key. The result keeps master order
 * and holds an empty list for a master with no match.
 */
package kd.fi.cal.business.matchrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按匹配规则（cal_matchrule）匹配主方与辅方：规则分录的每一行给出主方字段与辅方字段，全部相等即匹配。
 * 主方、辅方对象是单据的分录行（给出分录标识时）或单据本身；字段先在分录行上找，找不到再到单据头上找。
 */
public class MatchRuleAlgorithm {

    private final DynamicObject rule;
    private final String mainEntryKey;
    private final String asstEntryKey;

    /**
     * @param matchRule 匹配规则（对象或主键）；主方、辅方分录取规则上的 masterentry、asstentry
     */
    public MatchRuleAlgorithm(Object matchRule) {
        // The rule is loaded again by primary key even when an object is passed, so unsaved
        // changes on that object are not used; the entry keys then come from the loaded rule.
        this.rule = loadRule(matchRule);
        this.mainEntryKey = rule.getString("masterentry");
        this.asstEntryKey = rule.getString("asstentry");
    }

    public MatchRuleAlgorithm(Object matchRule, String mainEntryKey, String asstEntryKey) {
        this.rule = loadRule(matchRule);
        this.mainEntryKey = mainEntryKey;
        this.asstEntryKey = asstEntryKey;
    }

    private static DynamicObject loadRule(Object matchRule) {
        Object pk = matchRule instanceof DynamicObject ? ((DynamicObject) matchRule).getPkValue() : matchRule;
        return BusinessDataServiceHelper.loadSingle(pk, "cal_matchrule");
    }

    public MatchResult matchRules(DynamicObject mainBill, Collection<DynamicObject> asstBills) {
        return matchRules(Collections.singletonList(mainBill), asstBills);
    }

    public MatchResult matchRules(Collection<DynamicObject> mainBills, Collection<DynamicObject> asstBills) {
        List<DynamicObject> mains = items(mainBills, mainEntryKey);
        List<DynamicObject> assts = items(asstBills, asstEntryKey);
        // LinkedHashMap keeps masters in the order items returned them; assistants are not
        // consumed, so one assistant can appear in several masters' lists.
        Map<DynamicObject, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject main : mains) {
            List<DynamicObject> matched = new ArrayList<>();
            for (DynamicObject asst : assts) {
                if (isMatch(main, asst)) {
                    matched.add(asst);
                }
            }
            result.put(main, matched);
        }
        // The types come from the first item only and are null when that side is empty.
        DynamicObjectType masterType = mains.isEmpty() ? null : mains.get(0).getDataEntityType();
        DynamicObjectType asstType = assts.isEmpty() ? null : assts.get(0).getDataEntityType();
        return new MatchResult(result, masterType, asstType);
    }

    private boolean isMatch(DynamicObject main, DynamicObject asst) {
        // A rule with no entry rows matches every pair; the loop stops at the first field pair
        // that differs.
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            // Example: a master quantity of 10.00 and an assistant quantity of 10 both become
            // "10", and two missing fields both become "", so each pair counts as equal.
            if (!key(value(main, row.getString("masterfield"))).equals(key(value(asst, row.getString("asstfield"))))) {
                return false;
            }
        }
        return true;
    }

    private static List<DynamicObject> items(Collection<DynamicObject> bills, String entryKey) {
        // Without an entry key each bill is itself an item; otherwise each bill adds its entry
        // rows, so a bill with no rows adds nothing.
        if (entryKey == null || entryKey.isEmpty()) {
            return new ArrayList<>(bills);
        }
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            rows.addAll(bill.getDynamicObjectCollection(entryKey));
        }
        return rows;
    }

    /** 字段值：分录行上没有该字段时取其上级单据的 */
    private static Object value(DynamicObject obj, String field) {
        // Only the first segment of a dotted path decides which level owns the field; for example,
        // material.number is read where material exists.
        String first = field.split("\\.")[0];
        DynamicObject current = obj;
        // Climbs the parent chain until a level has the property; if no level has it the value is
        // null, which key turns into an empty string.
        while (current != null && !current.containsProperty(first)) {
            current = current.getParent() instanceof DynamicObject ? (DynamicObject) current.getParent() : null;
        }
        return current == null ? null : current.get(field);
    }

    /** 可比较的值：基础资料取主键，数值去掉末尾的 0，空值为空串 */
    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            // Base data is compared by primary key only.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros with toPlainString makes 1.50 and 1.5 equal, and gives 100 rather
            // than 1E+2.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : String.valueOf(value);
    }
}
