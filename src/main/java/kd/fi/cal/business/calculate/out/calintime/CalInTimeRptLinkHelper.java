/*
 * Handles a hyperlink click on a bill list. It cancels the default action and takes the focused
 * row's primary key. It then finds outbound calculation report ids whose entries reference that
 * bill with a matching bill type, newest id first. These are opened through ShowBizBillHelper, or
 * a tip is shown when there are none.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.ShowBizBillHelper;

/**
 * 列表上联查单据的核算状态：打开含该单据的出库核算报告（cal_calculateoutrpt）
 */
public class CalInTimeRptLinkHelper {

    private static final String RPT = "cal_calculateoutrpt";

    private final IFormView view;

    public CalInTimeRptLinkHelper(IFormView view) {
        this.view = view;
    }

    /**
     * 点击的行单据（成本调整单或成本记录）所在的出库核算报告：一张时打开报告，多张时打开报告列表，没有时提示
     */
    public void link(String entityNumber, HyperLinkClickArgs args) {
        args.setCancel(true);
        Object billId = ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        QFilter filter = new QFilter("entryentity.bizbillid", "=", billId);
        // 报告行的单据类型：成本调整单为调整单实体或列表自身的单据（标准成本差异单），成本记录为其业务单据实体
        QFilter type = new QFilter("entryentity.billtypenum", "cal_costrecord".equals(entityNumber) ? "not like" : "like", "cal_costadjust%");
        // For cal_costrecord, entries count only if their bill type number does not start with
        // cal_costadjust; for other entities, entries count if it starts with cal_costadjust or
        // equals the list's own bill form id, which needs the view to be an IListView.
        filter.and("cal_costrecord".equals(entityNumber) ? type : type.or("entryentity.billtypenum", "=", ((IListView) view).getBillFormId()));
        Set<Object> rptIds = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query(RPT, "id", filter.toArray(), "id desc")) {
            rptIds.add(row.get("id"));
        }
        if (rptIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该单据没有核算报告。", "CalInTimeRptLinkHelper_0", "fi-cal-business"));
        } else {
            ShowBizBillHelper.showForms(Collections.singletonMap(RPT, rptIds), view, Collections.emptyMap());
        }
    }
}
