package kd.fi.cal.formplugin.bill;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Driver;

public class ScratchI5Test {
    @Test
    public void explore() {
        Driver d = new Driver();
        d.sqlResource("data/costadjust.sql");
        d.open("cal_costadjustbill", new HashMap<>());
        System.out.println(d.show());
        Map<String, Object> p = new HashMap<>();
        p.put("pkid", "1001");
        d.open("cal_costadjustbill", p);
        System.out.println(d.show());
        d.list("cal_costadjustbill", new HashMap<>());
        System.out.println(d.show());
    }
}
