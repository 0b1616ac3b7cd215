/*
 * Shows the bar_updatestocktype toolbar button on this list only when the CAL_DEBUG_MODEL database
 * parameter is true and hides it otherwise, once the base list plugin's pre-bind setup has run.
 */
package kd.fi.cal.formplugin.fallprice;

import java.util.EventObject;

import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;

public class FallPriceRevBillListPlugin extends CalOrgAcctLinkListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
            getView().setVisible(true, "bar_updatestocktype");
        }else{
            getView().setVisible(false, "bar_updatestocktype");
        }
    }
}
