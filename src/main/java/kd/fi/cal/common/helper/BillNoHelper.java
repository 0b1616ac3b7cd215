/*
 * Issues bill numbers made of the org id, a dash, today's date as yyyyMMdd, a dash and a
 * four-digit sequence. The synchronized method scans saved numbers with that prefix. It also
 * checks a static per-prefix counter, so numbers issued in this JVM but not yet saved are not
 * handed out again.
 */
package kd.fi.cal.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据编号
 */
public class BillNoHelper {

    /** 本 JVM 已发放的最大流水号，按编号前缀（同一批尚未保存的单据不重号） */
    private static final Map<String, Integer> LAST_SEQ = new HashMap<>(16);

    /**
     * 下一个单据编号：组织、当天日期为前缀，加 4 位流水号（已保存单据与已发放编号之后）
     *
     * @param entityNumber 单据实体
     * @param bill 单据
     * @param orgId 组织 id
     */
    public static synchronized String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        String prefix = orgId + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int seq = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "billno", new QFilter("billno", "like", prefix + "%").toArray())) {
            try {
                seq = Math.max(seq, Integer.parseInt(row.getString("billno").substring(prefix.length())));
            } catch (NumberFormatException e) {
                // 流水号部分不是数字的编号不参与取最大值
            }
        }
        // For example, a saved maximum of 0007 and a counter of 9 give 10, returned as prefix plus
        // "0010". Past 9999 the sequence takes five digits.
        seq = Math.max(seq, LAST_SEQ.getOrDefault(prefix, 0)) + 1;
        LAST_SEQ.put(prefix, seq);
        return prefix + String.format("%04d", seq);
    }
}
