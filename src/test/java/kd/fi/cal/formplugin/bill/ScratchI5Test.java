package kd.fi.cal.formplugin.bill;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class ScratchI5Test {
    @Test
    public void explore() {
        Driver d = new Driver();
        d.sqlResource("data/costadjust.sql");
        System.out.println(QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid", new QFilter("id", "=", 1001L).toArray()));
        System.out.println(QueryServiceHelper.query("cal_costrecord", "entry.writeoffid", new QFilter("entry.id", "in", java.util.Arrays.asList(20011L)).toArray()));
        Map<String, Object> p = new HashMap<>();
        p.put("pkid", "1001");
        d.open("cal_costadjustbill", p);
        d.click("view_feesharerecord"); d.click("view_apverifyrecord");
        System.out.println(d.show());
    }
}
