/*
 * Prices initial accounting bills and builds their cost sub-entries. queryCostInfo turns the
 * standard-cost entries of the bills into query parameters grouped by organization and account and
 * calls StandardCostHelper.getStandardCost once. It then indexes the returned element prices by
 * bill id and entry sequence, and getStdCostInfFromMap reads that index back for one entry. The
 * buildSubEntry methods add sub-entry rows through addSubRow, one per sub-element or one default
 * material row, and the standard-cost variants return the summed unit price.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * 初始核算单（cal_initbill）：标准成本的取数与成本子分录（subentryentity）的生成
 */
public class InitCalBillHelper {

    private static final String SUBENTRY = "subentryentity";

    /**
     * 分录是否按标准成本计价：账簿启用标准成本或计价方法为标准成本
     */
    public static boolean isStd(DynamicObject costAccount, String accountType) {
        return isStd(costAccount.getBoolean("enablestandardcost"), accountType);
    }

    public static boolean isStd(boolean enableStandardCost, String accountType) {
        // True when either the account enables standard cost or the entry's valuation method is
        // standard cost, so an entry of that method still counts on an account without standard
        // cost.
        return enableStandardCost || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
    }

    /**
     * 单据各标准成本分录（有物料）在记账日期的标准单价，键见 getStdCostInfFromMap
     */
    public static Map<String, List<MaterialCostInfo>> queryCostInfo(DynamicObject[] bills) {
        Map<String, List<Map<String, Object>>> params = new HashMap<>(4);
        Set<String> calDimensions = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        for (DynamicObject bill : bills) {
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            // Parameters are grouped under keys such as 100_200 (accounting organization id, cost
            // account id), so each account's entries are queried together.
            List<Map<String, Object>> rows = params.computeIfAbsent(
                    bill.getLong("calorg.id") + "_" + bill.getLong("costaccount.id"), k -> new ArrayList<>(16));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries with no material or not priced at standard cost get no parameters and
                // therefore no cost info later.
                if (entry.getLong("material_id") == 0L || !isStd(costAccount, entry.getString("accounttype"))) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(16);
                // uniqueID carries the entry key so that returned price rows can be matched back
                // to their entries.
                param.put("uniqueID", key(entry));
                param.put("invorg", entry.getLong("storageorgunit_id"));
                param.put("date", DateUtils.getDayEndTime(bill.getDate("bookdate")));
                param.put("material", entry.getLong("material_id"));
                for (String dim : calDimensions) {
                    Object value = entry.get(dim);
                    // Base-data values are sent as their primary keys and nulls as 0L, so every
                    // dimension has a value in the parameter map.
                    param.put(dim, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                            : value == null ? 0L : value);
                }
                rows.add(param);
            }
        }
        Map<String, List<MaterialCostInfo>> costInfos = new HashMap<>(16);
        // Each returned row is one element and sub-element price for an entry; several rows for
        // the same entry add up in its list.
        for (Row row : new StandardCostHelper().getStandardCost(params, false)) {
            costInfos.computeIfAbsent(row.getString("uniqueID"), k -> new ArrayList<>(8)).add(new MaterialCostInfo(
                    row.getLong("element"), row.getLong("subelement"), row.getBigDecimal("standardprice")));
        }
        return costInfos;
    }

    /**
     * 分录的标准单价（键为单据 id 与分录序号），没有时为 null
     */
    public static List<MaterialCostInfo> getStdCostInfFromMap(Map<String, List<MaterialCostInfo>> costInfoMap,
            DynamicObject entry) {
        return costInfoMap.get(key(entry));
    }

    private static String key(DynamicObject entry) {
        // Parent bill primary key plus entry seq, for example 5001_3; building and reading the
        // index both use this key, so an entry's seq must not change in between.
        return ((DynamicObject) entry.getParent()).getPkValue() + "_" + entry.getInt("seq");
    }

    /**
     * 其中辅助属性影响价格的物料
     */
    public static Set<Long> cacheAssistAffectPriceMatIds(Set<Long> materialIds) {
        QFilter filter = new QFilter("id", "in", materialIds);
        // Matches materials that have any auxiliary property row marked as affecting price.
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 其中核算维度含物料版本的核算维度
     */
    public static Set<Long> cacheCalDimSetHasMatVer(Set<Long> calDimensionIds) {
        Set<Long> ids = new HashSet<>(4);
        QFilter filter = new QFilter("id", "in", calDimensionIds);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_caldimension", "id,caldimension", filter.toArray())) {
            // Parses the stored dimension list with StandardCostHelper and keeps only ids whose
            // set contains mversion.
            if (StandardCostHelper.getCalDimensionSet(row.getString("caldimension")).contains("mversion")) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    public static boolean assistAffectMatPrice(long materialId) {
        // Each single-id form runs one query per call; the set-based methods above serve batch
        // use.
        return !cacheAssistAffectPriceMatIds(Collections.singleton(materialId)).isEmpty();
    }

    public static boolean calDimSetHasMatVer(long calDimensionId) {
        return !cacheCalDimSetHasMatVer(Collections.singleton(calDimensionId)).isEmpty();
    }

    /**
     * 按核算要素：每个子要素一行，单价取其标准单价（没有为 0）；返回各行单价之和
     */
    public static BigDecimal buildSubEntry4StdCalbyEle(DynamicObject entry, IDataModel model,
            List<MaterialCostInfo> costInfos, List<Long[]> allElement) {
        BigDecimal price = BigDecimal.ZERO;
        for (Long[] element : allElement) {
            BigDecimal subPrice = BigDecimal.ZERO;
            // A null list, meaning no standard price was found, is treated as empty.
            for (MaterialCostInfo info : costInfos == null ? new ArrayList<MaterialCostInfo>(0) : costInfos) {
                // Several infos for the same pair add together; a pair with no info still gets a
                // row at price 0.
                if (info.getElement() == element[1] && info.getSubElement() == element[0]) {
                    subPrice = subPrice.add(info.getStandardPrice());
                }
            }
            addSubRow(entry, model, element, subPrice);
            // Returns the sum of unit prices; sub-elements priced 3 and 2 give 5.
            price = price.add(subPrice);
        }
        return price;
    }

    /**
     * 不按核算要素：默认材料子要素一行，单价为各要素标准单价之和，并返回之
     */
    public static BigDecimal buildSubEntry4StdNotCalbyEle(DynamicObject entry, IDataModel model,
            List<MaterialCostInfo> costInfos, DynamicObject costAccount) {
        BigDecimal price = BigDecimal.ZERO;
        for (MaterialCostInfo info : costInfos == null ? new ArrayList<MaterialCostInfo>(0) : costInfos) {
            price = price.add(info.getStandardPrice());
        }
        // All element prices collapse into the default material pair; this throws when no default
        // material sub-element is configured.
        addSubRow(entry, model, CostElementHelper.getDefaultMaterialElements(), price);
        return price;
    }

    /**
     * 按核算要素、非标准成本：每个子要素一行，不带单价
     */
    public static void buildSubEntry4CalbyEle(DynamicObject entry, IDataModel model, List<Long[]> allElement) {
        for (Long[] element : allElement) {
            addSubRow(entry, model, element, BigDecimal.ZERO);
        }
    }

    /**
     * 不按核算要素、非标准成本：默认材料子要素一行，单价、金额、差异同分录
     */
    public static void buildSubEntry4NotStdNotbyEle(DynamicObject entry, IDataModel model, DynamicObject costAccount) {
        DynamicObject sub = addSubRow(entry, model, CostElementHelper.getDefaultMaterialElements(),
                entry.getBigDecimal("price"));
        // Replaces the price-times-quantity amount that addSubRow computed with the entry's own
        // amount.
        sub.set("sub_amount", entry.getBigDecimal("amount"));
        sub.set("sub_costdiff", entry.getBigDecimal("costdiff"));
    }

    private static DynamicObject addSubRow(DynamicObject entry, IDataModel model, Long[] element, BigDecimal price) {
        DynamicObject sub = entry.getDynamicObjectCollection(SUBENTRY).addNew();
        BigDecimal qty = entry.getBigDecimal("baseqty");
        // The currency comes from the model rather than the entry; without one, amounts are
        // rounded to 2 decimals.
        DynamicObject currency = (DynamicObject) model.getValue("localcurrency");
        sub.set("costsubelement", element[0]);
        sub.set("costelement", element[1]);
        sub.set("sub_baseqty", qty);
        sub.set("sub_yearinqty", entry.getBigDecimal("yearinqty"));
        sub.set("sub_yearissueqty", entry.getBigDecimal("yearissueqty"));
        sub.set("sub_price", price);
        // The amount is unit price times base quantity rounded half-up to the currency precision;
        // for example, 3.335 times 1 at precision 2 gives 3.34.
        sub.set("sub_amount", price.multiply(qty).setScale(currency == null ? 2 : currency.getInt("amtprecision"),
                RoundingMode.HALF_UP));
        return sub;
    }
}
