/*
 * Exercises the excess balance summary list over the summary test data. The tests cover the
 * opening defaults, header fields that clear or lock one another, F7 filters, detail and range
 * queries, and the export and delete of cost adjust bills. setUp opens a fresh form for every
 * test. query() runs the query and then polls the progress bar before any entry rows are read.
 * Refusals are read as KDBizException messages, while the results of export and delete are read
 * from the messages stored in t_wf_message.
 */
package kd.fi.cal.formplugin.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class ExceCostSummaryBillPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/summary.sql");
        view = driver.open("cal_excebalancesumlist", new HashMap<>());
    }

    /**
     * A negative row reads the header field, otherwise the field of that entry row; both are
     * rendered through Host.text.
     */
    private String value(String field, int row) {
        return Host.text(row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row));
    }

    private void query() {
        driver.perform("op query");
        driver.progress("progressbarap");
    }

    /**
     * Gives the field's value in every entry row, space-separated, such as "401 402 403 405" for
     * balanceid.
     */
    private String rows(String field) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            sb.append(value(field, i)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Returns the KDBizException message the action raises; an action that raises nothing fails
     * the test.
     */
    private String error(String action) {
        try {
            driver.perform(action);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("no error: " + action);
        // Not reached, since fail throws.
        return null;
    }

    private String sql(String select) {
        return Store.get().query(select).toString();
    }

    @Test
    public void opensWithTheOrgsMainAccountAndCurrentPeriod() {
        // Each value prints as id/number: org 1, account 101, period 52, currency 21 and policy
        // 31.
        assertEquals("1/ORG01 101/ZB01 52/202402 21/CNY 31/ZC01", value("calorgfilter", -1) + " " + value("costaccountfilter", -1)
            + " " + value("periodfilter", -1) + " " + value("currencyfilter", -1) + " " + value("calpolicy", -1));
        assertEquals(Boolean.FALSE, view.getState("advconap", "visible"));
        assertEquals("2", view.getPageCache().get("amtPrecision"));
    }

    @Test
    public void headerFieldsFollowEachOther() {
        driver.perform("set quantityfilter B");
        driver.perform("set isexcedata true");
        // Turning on excess data clears the quantity filter chosen just before.
        assertEquals("", value("quantityfilter", -1));
        driver.perform("set materialfrom 601,602");
        // Choosing two materials in material-from clears material-to and locks it.
        assertEquals("", value("materialto", -1));
        assertEquals(Boolean.FALSE, view.getState("materialto", "enable"));
        driver.perform("set periodfilter 51");
        // Period 51 differs from the opening period 52, and export is disabled for it.
        assertEquals(Boolean.FALSE, view.getState("exportbill", "enable"));
        driver.perform("set costaccountfilter null");
        // Clearing the account also clears period and policy, so the concatenation is empty.
        assertEquals("", value("periodfilter", -1) + value("calpolicy", -1));
    }

    @Test
    public void amountFromAboveAmountToIsRefused() {
        driver.perform("set amtto 5");
        driver.perform("set amtfrom 10");
        // An amount-from of 10 above an amount-to of 5 is put back to 0 and a tip is shown.
        assertEquals("0", value("amtfrom", -1));
        assertTrue(view.getMessages().contains("tip: 金额从必须大于等于金额至"));
    }

    @Test
    public void f7sAreLimitedToTheChosenOrgAndBusinessType() {
        // The account F7 is limited to the opening org 1.
        assertEquals("[calorg = 1]", driver.f7("costaccountfilter", -1).toString());
        query();
        driver.perform("set biztype A 0");
        // Business type A on row 0 fills bill type 801, and the bill type F7 is then limited to
        // that one id.
        assertEquals("801/im_PurInBill_STD_BT_S", value("billtype", 0));
        assertEquals("[id in (801)]", driver.f7("billtype", 0).toString());
        driver.perform("set calorgfilter null");
        // Once the org is cleared, opening the account F7 is refused.
        assertEquals("请先录入核算组织", error("f7 costaccountfilter"));
    }

    @Test
    public void detailQueryListsBalancesWithTheirMargins() {
        query();
        assertEquals("401 402 403 405", rows("balanceid"));
        assertEquals("-100 -50 20 -30", rows("margin"));
        assertEquals(Boolean.FALSE, view.getState("progressbarap", "visible"));
        // An after amount of 120 on balance 401 moves its margin from -100 to 20.
        driver.perform("set afteramount 120 0");
        assertEquals("20", value("margin", 0));
        driver.perform("set isexcedata true");
        query();
        // With excess data on, only balances 402 and 403 remain.
        assertEquals("402 403", rows("balanceid"));
    }

    @Test
    public void queryWithoutPageSizeIsRefused() {
        driver.perform("set partitionsize 0");
        assertEquals("分页条数不能为空", error("op query"));
    }

    @Test
    public void divideBasisQuerySumsTheBalancesOfARange() {
        driver.perform("set sumtype F");
        query();
        // In range mode, balances 401 and 405 share one row, tagged ",401,405", with a period-end
        // quantity of 16.
        assertEquals(",401,405 ,402 ,403", rows("balanceids_tag"));
        assertEquals("16 0 5", rows("periodendqty"));
        assertEquals("95/FW01", value("calrangeid", 0));
    }

    @Test
    public void exportMakesOneAdjustBillForTheSelectedBalances() {
        query();
        // Export with no row selected is refused before anything else is checked.
        assertEquals("请至少选择一行进行操作", error("op exportbill"));
        driver.select("entryentity", 0);
        driver.perform("set afteramount 100 0");
        // An after amount of 100 leaves row 0, reported one-based as row 1, a margin of 0, and
        // such a row cannot be billed.
        assertEquals("第1行差额=0不允许出单。  ", error("op exportbill"));
        driver.select("entryentity", 1, 2);
        driver.perform("op exportbill");
        // Rows 1 and 2 go into a single bill, whose adjust amounts 50 and -20 are the negated
        // margins -50 and 20.
        assertEquals("[{fbiztype=B, fcreatetype=D, fbillstatus=B, fperiodid=52}]",
            sql("select fbiztype, fcreatetype, fbillstatus, fperiodid from t_cal_costadjustbill"));
        assertEquals("[{fbalanceid=402, fadjustamt=50.0000000000}, {fbalanceid=403, fadjustamt=-20.0000000000}]",
            sql("select fbalanceid, fadjustamt from t_cal_balance_costadjust order by fbalanceid"));
        assertTrue(sql("select fcontent from t_wf_message").contains("成本账簿【华东主账簿】出单全部成功"));
        // Exporting the same rows again fails in the message, and the bill count stays at 1.
        driver.perform("op exportbill");
        assertTrue(sql("select fcontent from t_wf_message").contains("出单失败：数据已出单请刷新后再操作"));
        assertEquals("[{c=1}]", sql("select count(*) c from t_cal_costadjustbill"));
    }

    @Test
    public void exportOfARangeRowSpreadsTheAfterAmountByQuantity() {
        driver.perform("set sumtype F");
        query();
        driver.perform("set afteramount 160 0");
        driver.select("entryentity", 0);
        driver.perform("op exportbill");
        // Of the range's balances 401 and 405, only 405 gets an adjust row, with -30.
        assertEquals("[{fbalanceid=405, fadjustamt=-30.0000000000}]",
            sql("select fbalanceid, fadjustamt from t_cal_balance_costadjust"));
    }

    @Test
    public void deleteRemovesTheAdjustBillOfTheSelectedBalance() {
        query();
        driver.select("entryentity", 1);
        driver.perform("op deletebill");
        // Before any export there is no bill, so the delete fails in the message.
        assertTrue(sql("select fcontent from t_wf_message").contains("删单失败：数据已删单请刷新后再操作"));
        driver.select("entryentity", 1, 2);
        driver.perform("op exportbill");
        driver.perform("op refresh");
        driver.progress("progressbarap");
        // The bill-number link on row 1 opens the cost adjust sub-entity form, which the test then
        // closes.
        driver.link("costadjustbillno", 1);
        assertEquals("cal_costadjust_subentity", driver.current().getFormId());
        driver.perform("close");
        driver.select("entryentity", 1);
        driver.perform("op deletebill");
        // Deleting through balance 402 removes the whole bill and the adjust rows of both 402 and
        // 403. The string equals "[]" only when both tables are empty.
        assertEquals("[]", sql("select fid from t_cal_costadjustbill") + sql("select fid from t_cal_balance_costadjust").replace("[]", ""));
        assertTrue(sql("select fcontent from t_wf_message").contains("成本账簿【华东主账簿】删单全部成功"));
    }
}
