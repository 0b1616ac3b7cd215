package kd.fi.cal.formplugin.bill;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class InitCalBillEditPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/initbill.sql");
    }

    @Test
    public void probe() {
        System.out.println("ACC " + kd.fi.cal.common.helper.OrgHelper.getCostAccountByCalOrg(1L));
        System.out.println(driver.query("select * from t_cal_bd_costaccount"));
        FormView v = driver.open("cal_initbill", new HashMap<>());
        System.out.println(driver.show());
        try { v.getModel().setValue("costaccount", 11L); } catch (RuntimeException e) { e.printStackTrace(); }
        System.out.println(driver.show());
        try { driver.click("bar_getinvbegindata"); } catch (RuntimeException e) { e.printStackTrace(); }
        System.out.println(driver.show());
        Map<String, Object> p = new HashMap<>();
        p.put("pkid", 1001L);
        driver.open("cal_initbill", p);
        System.out.println(driver.show());
    }
}
