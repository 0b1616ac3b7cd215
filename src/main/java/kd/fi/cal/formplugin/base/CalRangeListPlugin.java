/*
 * Adds two actions to the calculation-range list. After a successful saveaddentry operation, the
 * single selected range is checked and then opened in edit mode with the custom param isaddentry
 * set to "1", so that entries can be appended. When the view closes, any range ids passed in
 * calrange_ids must all be audited, or closing is cancelled.
 */
package kd.fi.cal.formplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Desc: 核算范围列表插件
 */
public class CalRangeListPlugin extends AbstractListPlugin {

    private static final String OP_SAVEADDENTRY = "saveaddentry";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();

        // Only a successful saveaddentry goes on to openAddBill; a missing operation result counts
        // as failure.
        if (OP_SAVEADDENTRY.equals(key) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            openAddBill();
        }

    }

    /**
     * The rules are checked in order: exactly one row selected, that range audited (status C) and
     * enabled, and at least one entry present. The first rule that fails shows its tip and stops.
     */
    private void openAddBill() {
        BillList billList = this.getControl("billlistap");       //列表控件
        ListSelectedRowCollection selectedRows = billList.getSelectedRows(); //选择内容
        Object[] ids = selectedRows.getPrimaryKeyValues();

        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条数据！",
                    "CostAdjustListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        //只有审核且启用状态下才能追加分录
        QFilter q = new QFilter("id", "=", ids[0]);
        q.and("status", "=",'C');
        q.and("enable", "=",'1');
        // Filtering on status and enable in the same query means a null result covers both "not
        // audited" and "not enabled".
        DynamicObject info = QueryServiceHelper.queryOne("cal_bd_calrange", "id,entry.id", q.toArray());
        if(info == null){
            this.getView().showTipNotification(ResManager.loadKDString("仅审核且启用状态下才可追加分录",
                    "CalRangeListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return ;
        }


        Long entryId = info.getLong("entry.id");
        // A null or zero entry id is treated as a range with no entries, and appending is refused.
        if(entryId == null || entryId.equals(0L)){
            this.getView().showTipNotification(ResManager.loadKDString("空分录的核算范围不允许追加分录",
                    "CalRangeListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return ;
        }

        Object billId = ids[0];
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId("cal_bd_calrange");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The form opens in a new main tab in edit mode, with a close callback keyed saveaddentry.
        showParameter.setCloseCallBack(new CloseCallBack(this, "saveaddentry"));

        showParameter.setCustomParam("isaddentry", "1");
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);



    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * calrange_ids is a comma-separated id list; for example "12,,15" yields {12, 15}, because
     * empty pieces are skipped.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        String calrange_ids = (String) getView().getFormShowParameter().getCustomParam("calrange_ids");

        if (StringUtils.isEmpty(calrange_ids)) {
            return;
        }

        String[] idArray = calrange_ids.split(",");
        Set<Long> rangIdSet = new HashSet<>(idArray.length);

        for (String id : idArray) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            rangIdSet.add(Long.parseLong(id));
        }


        // If any listed range has a status other than C, the close is cancelled and an error is
        // shown. Without this parameter, closing proceeds unchecked.
        QFilter q = new QFilter("id", "in", rangIdSet);
        q.and("status", "<>", "C");
        boolean exist = QueryServiceHelper.exists("cal_bd_calrange", q.toArray());

        if (exist) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出",
                    "CostAccountPlugin_1", "fi-cal-formplugin", new Object[0]));

        }

    }

}
