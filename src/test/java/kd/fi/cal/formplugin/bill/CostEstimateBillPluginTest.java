package kd.fi.cal.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class CostEstimateBillPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costrecord.sql");
    }

    private FormView open(Long pk) {
        Map<String, Object> params = new HashMap<>();
        if (pk != null) {
            params.put("pkid", pk);
        }
        return driver.open("cal_costestimatebill", params);
    }

    private static Object value(FormView v, String field) {
        Object o = v.getModel().getValue(field);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    @Test
    public void scratch() {
        FormView v = open(null);
        System.out.println(driver.show());
        System.out.println(driver.current().getFormId());
    }
}
