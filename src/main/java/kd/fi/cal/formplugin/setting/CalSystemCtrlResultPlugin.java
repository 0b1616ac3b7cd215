/*
 * Fills the count and detail fields from page parameters when the page is created, and, just
 * before it closes, sends the failures, operation and detail back to the parent.
 */
package kd.fi.cal.formplugin.setting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算期间批量操作的结果页面（全部成功、部分成功）：显示列表传入的成功、失败账簿数与失败详情，关闭时返回给列表
 */
public class CalSystemCtrlResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Object> success = parameter.getCustomParam("confirm_success");
        List<Object> fail = parameter.getCustomParam("confirm_fail");
        // The counts are list sizes, so confirm_success and confirm_fail must both be passed as
        // non-null lists.
        this.getModel().setValue("successcount", success.size());
        this.getModel().setValue("failcount", fail.size());
        this.getModel().setValue("faildetail", parameter.getCustomParam("confirm_fail_detail"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close, so the parent receives the data however the page is closed.
        super.beforeClosed(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> returnData = new HashMap<>(16);
        // Keys are renamed on the way back: confirm_operation returns as operation, and
        // confirm_fail_detail returns as cal_calperiod_errmsg.
        returnData.put("confirm_fail", parameter.getCustomParam("confirm_fail"));
        returnData.put("operation", parameter.getCustomParam("confirm_operation"));
        returnData.put("cal_calperiod_errmsg", parameter.getCustomParam("confirm_fail_detail"));
        this.getView().returnDataToParent(returnData);
    }
}
