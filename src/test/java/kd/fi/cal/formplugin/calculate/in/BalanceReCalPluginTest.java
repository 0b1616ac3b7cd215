/*
 * Drives the balance recalculation form "cal_balance_recal" through the test Driver. Choosing a
 * cost account or a cost-calculation org fills in the period. The "caltype" selection switches
 * which dimension fields are visible and requires a cost account first. The "recal" operation
 * writes a business log line naming the account, period and materials.
 */
package kd.fi.cal.formplugin.calculate.in;

import static kd.fi.cal.formplugin.calculate.in.BalanceReCalTaskTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class BalanceReCalPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/inbound.sql");
        view = driver.open("cal_balance_recal", new HashMap<>());
    }

    @Test
    public void costAccountBringsItsPeriodAndCalTypeShowsItsFieldsThenTheLogIsWritten() {
        // The form opens with cal type "D", and the owner field is hidden until a type that
        // includes A is chosen.
        assertEquals("D", view.getModel().getValue("caltype"));
        assertEquals(false, view.getState("owner", "visible"));
        driver.perform("set costaccount 3000000011");
        // Period 52 is the current period brought by account 3000000011. The task tests instead
        // start from period 51.
        assertEquals(52L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("period")).getLong("id"));
        // Cal type is a multi-select value written as comma-wrapped codes; ",A,D," shows owner and
        // keeps warehouse hidden.
        driver.perform("set caltype ,A,D,");
        assertEquals(true, view.getState("owner", "visible"));
        assertEquals(false, view.getState("warehouse", "visible"));
        // Owner's F7 lookup is restricted to owner id 1 once the account is chosen.
        assertEquals("[id in (1)]", driver.f7("owner", -1).toString());
        driver.perform("set materialfrom 81");
        driver.perform("set materialto 82");
        // "recal" hands the job to the background; the test only checks the log row, whose text
        // lists both material numbers and names.
        driver.perform("op recal");
        assertEquals("cal_balance_recal|余额重算|成本账簿【华东主账簿】会计期间【2024年2期】物料编号【M01,M02】物料名称【钢板,机床】"
            + "已提交后台执行重算，请稍后重新查询核算报表\n", rows("select fbizobj, fopname, fopdescription from t_cal_businesslog"));
    }

    @Test
    public void calTypeNeedsACostAccount() {
        try {
            driver.perform("set caltype ,A,");
            fail();
        } catch (KDBizException e) {
            assertEquals("请先选择成本账簿", e.getMessage());
        }
    }

    @Test
    public void calOrgBringsItsMainCostAccountAndPeriod() {
        driver.perform("set calorg 1");
        // Cost account is a multi-select basedata field, so the value is a collection whose rows
        // hold the account in "fbasedataid".
        kd.bos.dataentity.entity.DynamicObjectCollection accounts =
            (kd.bos.dataentity.entity.DynamicObjectCollection) view.getModel().getValue("costaccount");
        assertEquals(3000000011L, accounts.get(0).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals(52L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("period")).getLong("id"));
    }
}
