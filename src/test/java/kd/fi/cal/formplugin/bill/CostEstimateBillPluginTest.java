package kd.fi.cal.formplugin.bill;

import static kd.fi.cal.formplugin.bill.FormChecks.value;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Every test gets a new Driver with data/costrecord.sql loaded, and the Store rows below are added
 * on top of that data.
 */
public class CostEstimateBillPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costrecord.sql");
    }

    /**
     * A null pk opens a new bill. Any other value is passed as "pkid" and opens that saved bill.
     */
    private FormView open(Long pk) {
        Map<String, Object> params = new HashMap<>();
        if (pk != null) {
            params.put("pkid", pk);
        }
        return driver.open("cal_costestimatebill", params);
    }

    /** The embedded list of cost details. */
    private static ListView details(FormView v) {
        // The embedded list is found through the page id cached under COSTRECORDDETAIL_PAGEID. The
        // cast fails if that id names a view that is not a list.
        return (ListView) v.getView(v.getPageCache().get("COSTRECORDDETAIL_PAGEID"));
    }

    /**
     * The sequence number is appended without padding, so 10 reads the state
     * "column.exitemgroup10" of the result entity.
     */
    private static Map<String, Object> column(FormView v, int seq) {
        return v.getState(RESULT, "column.exitemgroup" + seq);
    }

    private static final String RESULT = "resultentity";

    @Test
    public void newBillDefaultsAndForm() {
        FormView v = open(null);
        // These are the header defaults from the data file: org 1, currency 1 and exchange rate
        // table 8, joined by spaces.
        assertEquals("1 1 8", value(v, "calorg", -1) + " " + value(v, "standardcurrency", -1) + " " + value(v, "exratetable", -1));
        assertEquals(Arrays.asList(9701L, 9702L), details(v).getRows());
        assertEquals(0, column(v, 10).get("vi"));
        List<ComboItem> items = v.getState("estimatestandard", "items");
        assertEquals("[amount, baseqty]", items.stream().map(ComboItem::getValue).collect(Collectors.toList()).toString());
    }

    /** The new bill's org comes from the user's first permitted org, set while the data is initialised. */
    @Test
    public void newBillForUserWhoseFirstOrgIsNotCurrent() {
        // User 2 is given a permission row for org 2 only, and becomes the current user before the
        // bill opens.
        Store.get().execute("insert into t_sec_user (fid, fnumber, fname, fisadmin) values (2, 'zhang', '张三', '0')");
        Store.get().execute("insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values (1, 2, 2, '', 'cal_costestimatebill', '')");
        RequestContext.get().setCurrUserId(2L);
        FormView v = open(null);
        assertEquals("2 1 8", value(v, "calorg", -1) + " " + value(v, "standardcurrency", -1) + " " + value(v, "exratetable", -1));
        // Setting the org through the driver fires the change handling, and the detail list
        // reloads rows 9701 and 9702 for org 1.
        driver.set("calorg", "1", -1);
        assertEquals(Arrays.asList(9701L, 9702L), details(v).getRows());
    }

    @Test
    public void calOrgChangeClearsExpensesAndCannotBeEmptied() {
        FormView v = open(4001L);
        // Changing the org keeps the one expense row but clears its expense item.
        v.getModel().setValue("calorg", 2L);
        assertEquals(1, v.getModel().getEntryRowCount("expenseentity"));
        assertEquals("null", value(v, "expenseitem", 0));
        // Clearing the org is refused: the value stays 2 and a tip is shown.
        v.getModel().setValue("calorg", null);
        assertEquals("2", value(v, "calorg", -1));
        assertEquals("tip: 核算组织不能为空！", v.getMessages().get(0));
    }

    @Test
    public void expenseCurrencyFetchesRateAndStandardAmount() {
        FormView v = open(4001L);
        v.getModel().setValue("expensecurrency", 2L, 0);
        assertEquals("7|2100", FormChecks.values(v, 0, "rate", "estimateamount"));
        // Amount 10.005 at rate 7 gives 70.035, which is kept to two places as 70.04.
        v.getModel().setValue("amount", new BigDecimal("10.005"), 0);
        assertEquals("70.04", value(v, "estimateamount", 0));
    }

    @Test
    public void clearedExpenseCurrencyIsRefusedAtEstimate() {
        FormView v = open(4001L);
        // A cleared expense currency is not refused on edit, only when estimate runs.
        v.getModel().setValue("expensecurrency", null, 0);
        assertEquals("费用信息第1行费用币种不能为空", FormChecks.error(() -> v.invokeOperation("estimate")));
    }

    @Test
    public void f7FiltersAndShareTypeChange() {
        FormView v = open(4001L);
        assertEquals("[(asstbill.number = 'cal_costdetail') and (masterbill.number = 'cal_costestimatebill')]", driver.f7("sharetype", -1).toString());
        // The match rule F7 refuses to open until a share type is chosen.
        assertEquals("请先选择分摊类型！", FormChecks.error(() -> driver.f7("matchrule", -1)));
        assertEquals("[id in (1,2)]", driver.f7("calorg", -1).toString());
        v.getModel().setValue("sharetype", 3L);
        assertEquals("[writeofftype = 3]", driver.f7("matchrule", -1).toString());
        v.getModel().setValue("matchrule", 5L);
        details(v).select(0);
        // Clearing the share type also clears the match rule and the selection in the detail list.
        v.getModel().setValue("sharetype", null);
        assertEquals("null", value(v, "matchrule", -1));
        assertEquals(0, details(v).getSelectedRows().size());
    }

    @Test
    public void estimateSharesBySelectedDetails() {
        // This view has no selected details, so estimate is refused. The share is then checked on
        // a second view.
        FormView empty = open(4001L);
        assertEquals("请至少选中一条成本记录明细用于分摊预览！", FormChecks.error(() -> empty.invokeOperation("estimate")));
        FormView v = open(4001L);
        details(v).select(0, 1);
        v.invokeOperation("estimate");
        // The amounts 75 and 225 are a 1:3 split, and each tax amount is 1.09 times its amount (75
        // × 1.09 = 81.75).
        assertEquals("9701|75|81.75 | 9702|225|245.25", result(v));
        assertEquals("费用.运费 63", column(v, 1).get("header") + " " + column(v, 1).get("vi"));
        assertEquals(0, column(v, 2).get("vi"));

        // Editing the first expense column of result row 0 replaces its share amount with 100 and
        // leaves its tax amount at 81.75.
        driver.select(RESULT, 0);
        driver.set("preshareamount1", "100", 0);
        assertEquals("9701|100|81.75 | 9702|225|245.25", result(v));
        assertEquals("100", value(v, "shareamt", 0));
    }

    @Test
    public void estimateSharesApEstimatedCostInItsCurrency() {
        // This link row ties bill 4001 to ap_busbill 6001. After it, amount and tax amount are
        // equal and the expense row stores 100 in local currency 2.
        Store.get().execute("insert into t_botp_bflink (fid, fsentity, fsbillid, ftentity, ftbillid) values (1, 'ap_busbill', 6001, 'cal_costestimatebill', 4001)");
        FormView v = open(4001L);
        details(v).select(0, 1);
        v.invokeOperation("estimate");
        assertEquals("9701|175|175 | 9702|525|525", result(v));
        assertEquals("[{fintercostamt=100.0000000000, flocalcurrencyid=2}]",
            Store.get().query("select fintercostamt, flocalcurrencyid from t_cal_costestimateexpense where fid = 4001").toString());
    }

    @Test
    public void estimateByMatchRule() {
        FormView v = open(4001L);
        v.getModel().setValue("sharetype", 3L);
        // With share type 3 a match rule is required. Rule 6 has no field mapping and is refused,
        // while rule 5 shares like the selected details.
        assertEquals("请先选择匹配规则！", FormChecks.error(() -> v.invokeOperation("estimate")));
        v.getModel().setValue("matchrule", 6L);
        assertEquals("匹配条件不合法，请配置费用暂估单分录字段与成本记录明细的映射关系", FormChecks.error(() -> v.invokeOperation("estimate")));
        v.getModel().setValue("matchrule", 5L);
        v.invokeOperation("estimate");
        assertEquals("9701|75|81.75 | 9702|225|245.25", result(v));
    }

    @Test
    public void estimateChecksDateAndExpenses() {
        FormView v = open(4001L);
        details(v).select(0);
        // 2098-12-31 falls before the start of the latest current period and is refused.
        // 2099-01-31 passes, so the next check is reached.
        v.getModel().setValue("estimatedate", java.sql.Date.valueOf("2098-12-31"));
        assertEquals("暂估日期不能小于当前核算组织下成本账簿当前期间最大一期的开始时间", FormChecks.error(() -> v.invokeOperation("estimate")));
        v.getModel().setValue("estimatedate", java.sql.Date.valueOf("2099-01-31"));
        v.getModel().setValue("estimatestandard", null, 0);
        assertEquals("费用信息第1行分摊标准不能为空", FormChecks.error(() -> v.invokeOperation("estimate")));
    }

    @Test
    public void aRefusedPreviewLeavesFieldEditsFiring() {
        FormView v = open(4001L);
        // A preview refused through perform must not stop the field change events that follow.
        assertEquals("请至少选中一条成本记录明细用于分摊预览！", FormChecks.error(() -> driver.perform("op estimate")));
        driver.perform("set expensecurrency 2 0");
        assertEquals("7|2100", FormChecks.values(v, 0, "rate", "estimateamount"));
    }

    @Test
    public void savedResultsShowDirectShares() {
        FormView v = open(4002L);
        assertEquals(1, v.getModel().getEntryRowCount(RESULT));
        assertEquals("75", value(v, "preshareamount1", 0));
        // A refresh keeps the one saved result row. Opening with costrecordid 2001 gives two
        // result rows.
        driver.perform("op refresh");
        assertEquals(1, v.getModel().getEntryRowCount(RESULT));
        assertEquals("75", value(v, "preshareamount1", 0));
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", 4002L);
        params.put("costrecordid", 2001L);
        v = driver.open("cal_costestimatebill", params);
        assertEquals(2, v.getModel().getEntryRowCount(RESULT));
    }

    @Test
    public void settingsNeedOrgAndPermission() {
        FormView v = open(4001L);
        driver.click("bar_setting");
        assertEquals("cal_costestimate_setting", driver.current().getFormId());
        driver.close(true);
        // Closing the settings form adds this tip as the last message.
        assertEquals("tip: 修改暂估配置后请重新打开费用暂估单以适配新的暂估配置", v.getMessages().get(v.getMessages().size() - 1));
        Store.get().execute("insert into t_sec_user (fid, fnumber, fname, fisadmin) values (2, 'zhang', '张三', '0')");
        RequestContext.get().setCurrUserId(2L);
        // User 2 has no settings permission, so the same click is refused.
        assertEquals("请先配置暂估的权限", FormChecks.error(() -> driver.click("bar_setting")));
    }

    /** Result rows: cost detail, share amount (standard) and share tax amount (standard). */
    private static String result(FormView v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.getModel().getEntryRowCount(RESULT); i++) {
            sb.append(sb.length() == 0 ? "" : " | ").append(FormChecks.values(v, i, "costdetail", "shareamount", "sharetaxamount"));
        }
        return sb.toString();
    }
}
