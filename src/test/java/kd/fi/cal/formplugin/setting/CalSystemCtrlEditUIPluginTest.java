package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalSystemCtrlEditUIPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/sysctrl.sql");
    }

    private FormView open(long orgId) {
        RequestContext.get().setOrgId(orgId);
        return driver.open("cal_sysctrlentity", new HashMap<>());
    }

    private List<Map<String, Object>> query(String sql) {
        return Store.get().query(sql);
    }

    @Test
    public void opensTheOrgRecordOrOneRowPerAccount() {
        FormView view = open(1);
        assertEquals(301L, ((Number) view.getModel().getDataEntity().getPkValue()).longValue());
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
        view = open(2);
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        System.out.println(driver.show());
    }

    @Test
    public void endInitialisationSetsCurrentPeriodAndBuildsFifoData() {
        open(1);
        driver.select(null, 0);
        driver.click("btninit");
        System.out.println(driver.show());
        System.out.println(driver.query("select * from t_cal_systemctrlentry"));
        System.out.println(driver.query("select * from t_cal_fifoperioddata"));
    }
}
