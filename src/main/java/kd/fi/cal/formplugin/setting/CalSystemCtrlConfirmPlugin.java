/*
 * Fills the entry grid from the confirm_fail_data page parameter, one row per organization and
 * cost account pair. On OK it ends initialization for every listed cost account, then adds those
 * accounts to the caller's success list and returns the success, failure and detail data to the
 * parent page, along with which result page to open. Cancel only closes the page.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算期间批量结束初始化：检查口径为A且对账不平的成本账簿的确认页面，确定后对这些账簿结束初始化，结果返回给列表
 */
public class CalSystemCtrlConfirmPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 组织 -> 成本账簿 -> 对账结果
        Map<?, Map<?, ?>> failData = this.getView().getFormShowParameter().getCustomParam("confirm_fail_data");
        for (Entry<?, Map<?, ?>> orgEntry : failData.entrySet()) {
            // An organization with two cost accounts yields two rows, each repeating that
            // organization.
            for (Object costAccountId : orgEntry.getValue().keySet()) {
                int row = this.getModel().createNewEntryRow(ENTRY);
                // Keys go through toString before Long.valueOf, so ids are accepted whether they
                // arrive as strings or as numbers.
                this.getModel().setValue("calorg", Long.valueOf(orgEntry.getKey().toString()), row);
                this.getModel().setValue("costaccount", Long.valueOf(costAccountId.toString()), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.confirm();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    private void confirm() {
        // Being a set, a cost account appearing on several rows is initialized only once.
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            costAccountIds.add(row.getDynamicObject("costaccount").getLong("id"));
        }
        // Runs before any data is returned, so the parent is notified only after the update and
        // the opening-data calculation have been executed.
        this.initFinish(costAccountIds);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The caller's success list is copied into a new list before the confirmed ids are
        // appended to it.
        List<Object> success = new ArrayList<>(parameter.getCustomParam("confirm_success"));
        success.addAll(costAccountIds);
        List<Object> fail = parameter.getCustomParam("confirm_fail");
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("confirm_success", success);
        returnData.put("confirm_fail", fail);
        // Any remaining failure selects the partial-success page; an empty failure list selects
        // the full-success page.
        returnData.put("page", fail.isEmpty() ? "cal_calperiod_success" : "cal_calperiod_partsucc");
        returnData.put("confirm_fail_detail", parameter.getCustomParam("confirm_fail_detail"));
        returnData.put("confirm_operation", "confirm");
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 结束初始化并计算期初数据，同列表对通过校验的成本账簿的处理
     */
    private void initFinish(Set<Long> costAccountIds) {
        List<Object[]> params = new ArrayList<>(16);
        for (Long costAccountId : costAccountIds) {
            params.add(new Object[] {costAccountId});
        }
        // For each cost account, resets the current period to the start period and enables the
        // entry, using one batch row per account.
        String sql = "update t_cal_systemctrlentry set fcurrentperiodid = fstartperiodid,fisenabled = '1' where fcostaccountid = ? ";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, params);
        for (Long costAccountId : costAccountIds) {
            // Opening data is calculated per cost account only after the whole batch update, each
            // time with an empty set as the second argument.
            new FIFOPeriodDataCalculate(costAccountId, new HashSet<>(1)).calBeginData4EndInit();
        }
    }
}
