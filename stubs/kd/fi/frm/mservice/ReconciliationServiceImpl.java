// Stand-in for the financial reconciliation application (fi/frm): ReconciliationService.execute compares, for the
// application, book and period the call names, each reconciliation item's business amount with its general-ledger
// amount (rows of frm_reconciliation_rst). Any difference means "not balanced": a KDBizException with error code "2"
// whose argument is the JSON of the call and its unbalanced items (the "model" of the result form).
package kd.fi.frm.mservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReconciliationServiceImpl {
    public void execute(String paramJson) {
        JSONObject model = JSON.parseObject(paramJson);
        QFilter filter = new QFilter("appnumber", "=", model.getString("appNumber"));
        filter.and("bizbook", "=", model.getLong("bizBookId"));
        filter.and("period", "=", model.getLong("periodId"));
        List<JSONObject> unbalanced = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("frm_reconciliation_rst", "item,bizamount,glamount", filter.toArray())) {
            if (row.getBigDecimal("bizamount").compareTo(row.getBigDecimal("glamount")) != 0) {
                JSONObject item = new JSONObject();
                item.put("item", row.getString("item"));
                item.put("bizamount", row.getBigDecimal("bizamount"));
                item.put("glamount", row.getBigDecimal("glamount"));
                unbalanced.add(item);
            }
        }
        if (!unbalanced.isEmpty()) {
            model.put("items", unbalanced);
            throw new KDBizException(new ErrorCode("2", "存在对账不平的数据"), model.toJSONString());
        }
    }
}
