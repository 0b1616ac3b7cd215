/*
 * Tests the cal_pricelib form, opened on library 747819409392815104, whose entry rows are unit
 * price types with a business object, a formula and an isdetail flag. The formula editor is fed a
 * JSON field tree built from the row's object and writes back the expression and its description.
 * Rows referenced by a scheme resist deletion, renumbering and object changes, and a duplicate
 * number on another row is reverted.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class PriceLibPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costprice.sql");
        view = driver.open("cal_pricelib", new HashMap<>(java.util.Collections.singletonMap("pkid", "747819409392815104")));
    }

    /**
     * Returns the KDBizException message of action; fail throws when no exception occurs.
     */
    private String fails(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void formulaEditorGetsTheFieldTreeAndReturnsTheFormula() {
        driver.select("entry", 0);
        driver.click("pricetranexpr");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cal_expression", shown.getFormId());
        String nodes = (String) shown.getCustomParams().get("treenodes");
        // The tree for row 0 holds the cal_balance node and its periodendactualcost field.
        assertTrue(nodes, nodes.contains("\"id\":\"cal_balance\"") && nodes.contains("\"id\":\"periodendactualcost\""));
        // The reply's expression goes to priceexp_tag, and its exprDesc goes to pricetranexpr.
        driver.close("{\"expression\": \"periodendactualcost / periodendqty\", \"exprDesc\": \"期末实际成本/期末数量\"}");
        assertEquals("periodendactualcost / periodendqty", view.getModel().getValue("priceexp_tag", 0));
        assertEquals("期末实际成本/期末数量", view.getModel().getValue("pricetranexpr", 0));

        // With isdetail set, the tree is built from cal_balance_detail instead.
        driver.perform("set isdetail true");
        driver.click("pricetranexpr");
        assertTrue(view.getShownForms().get(1).getCustomParams().get("treenodes").toString().contains("\"id\":\"cal_balance_detail\""));

        driver.select("entry", 2);
        assertEquals("请先选择业务对象", fails(() -> driver.click("pricetranexpr")));
    }

    @Test
    public void aBusinessObjectRefusedIsPutBack() {
        // The refused change leaves row 0's object at cal_balance.
        fails(() -> driver.perform("set entityobject cal_fallprice_setting 0"));
        assertEquals("cal_balance", ((DynamicObject) view.getModel().getValue("entityobject", 0)).getPkValue());
    }

    @Test
    public void unitPricesUsedBySchemesAreKept() {
        driver.select("entry", 0);
        assertEquals("成本取价配置：QJFA-01引用了该单价类别，不允许删除。", fails(() -> driver.click("deleteentry")));
        driver.perform("set pricenum ys-cal-009 0");
        assertEquals("ys-cal-001", view.getModel().getValue("pricenum", 0));
        assertTrue(view.getMessages().contains("tip: 成本取价配置：QJFA-01引用了该单价类别，不允许修改编号。"));
        assertEquals("成本取价配置：QJFA-01引用了该单价类别，不允许修改业务对象。",
            fails(() -> driver.perform("set entityobject cal_fallprice_setting 0")));

        // ys-cal-018 is on row 1, which the tip calls row 2, so row 2 keeps ys-cal-020.
        driver.perform("set pricenum ys-cal-018 2");
        assertEquals("ys-cal-020", view.getModel().getValue("pricenum", 2));
        assertTrue(view.getMessages().contains("tip: 该单价类别与第2行的单价类别编号重复，请修改。"));
        driver.select("entry", 1);
        // Row 1 is not referenced and can be deleted, leaving 2 rows.
        driver.click("deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
    }
}
