/*
 * List plugin for a balance list. It shows the bar_updatestocktype toolbar button only when the
 * CAL_DEBUG_MODEL parameter is on. The bar_viewdetail button opens the cal_balance_detail list in
 * a new main tab, filtered by balid to the first selected row.
 */
package kd.fi.cal.formplugin.account;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 库存余额
 *
 */
public class BalanceList4ViewDetailPlugin extends AbstractListPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Visibility is set on both branches, so the button's state follows the parameter each
		// time data is bound.
		if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
			this.getView().setVisible(true, new String[] { "bar_updatestocktype" });
		} else {
			this.getView().setVisible(false, new String[] { "bar_updatestocktype" });
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		String key = e.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] ids = selectedRows.getPrimaryKeyValues();
		if ("bar_viewdetail".equals(key)) {
			// With no row selected, the user gets a tip and no form opens.
			if (ids == null || ids.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据", "BalanceList4ViewDetailPlugin_0", "fi-cal-formplugin"));
				return;
			}

			ListShowParameter showParameter = new ListShowParameter();
			// 设置打开页面的标识
			showParameter.setBillFormId("cal_balance_detail");

			List<QFilter> qFilters = new ArrayList<>();
			// Only ids[0] is used, so when several rows are selected the detail list shows the
			// first row's details only.
			qFilters.add(new QFilter("balid", "=", ids[0]));

			showParameter.getListFilterParameter().setQFilters(qFilters);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Both filter panels are turned off in the opened list, which shows only the rows
			// passing the balid filter.
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			this.getView().showForm(showParameter);
		}
	}
}
