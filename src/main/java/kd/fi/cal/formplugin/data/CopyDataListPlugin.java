/*
 * Toolbar handler for the copy-data settings list. It takes the primary keys of the selected rows
 * and does one of two things: it opens a floating progress form that runs the copy for those
 * settings, or it deletes the records that each selected setting marks. Both actions load the
 * cal_copydata settings for the selected ids first. The copy path only passes the ids on as the
 * copyDataParam custom parameter. The delete path does its work here and reports the summed count.
 */
package kd.fi.cal.formplugin.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CopyDataListPlugin extends AbstractListPlugin {

	/**
	 * Toolbar item keys, compared with the clicked item's key in beforeItemClick.
	 */
	private String DOCOPY="bar_execute";
	private String DELETECOPY="deletecpydata";

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);

		String key = e.getItemKey();
		// Primary keys come from the list control billlistap. Both handlers receive the same id
		// array and check it for emptiness themselves.
		BillList billList =  (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] ids = selectedRows.getPrimaryKeyValues();
		if(DOCOPY.equals(key)){
			docopyData(ids);
		}else if(DELETECOPY.equals(key)){
			doDeleteCopyData(ids);
		}
	}





    private void docopyData(Object[] ids){
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(
            		ResManager.loadKDString("请选择要执行的数据！", "CopyDataListPlugin_0", "fi-cal-formplugin"));
            return;
        }

        DynamicObject[] copytDataSetttings = BusinessDataServiceHelper.load("cal_copydata"
        		, "entitymeta,dynamicfield,fixedtag,copyvalue",
        		new QFilter("id", "in", ids).toArray());

	    if ((copytDataSetttings == null || copytDataSetttings.length < 1)&&(ids == null || ids.length == 0) ) {
            this.getView().showTipNotification(
            		ResManager.loadKDString("找不到复制数据设置的相关数据，请检查！", "CopyDataListPlugin_2", "fi-cal-formplugin"));
            return;
        }

	    FormShowParameter lsp = new FormShowParameter();
	    lsp.setFormId("cal_copydataprogresss");
	    // The Object[] of ids is passed as copyDataParam, and TaskProgresssPlugin reads it back as
	    // a JSONArray and starts the copy from it.
	    lsp.setCustomParam("copyDataParam", ids);
	    lsp.getOpenStyle().setShowType(ShowType.Floating);
	    this.getView().showForm(lsp);

    }

    private void doDeleteCopyData(Object[] ids){
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(
            		ResManager.loadKDString("请选择要执行的数据！", "CopyDataListPlugin_0", "fi-cal-formplugin"));
            return;
        }

        DynamicObject[] copytDataSetttings = BusinessDataServiceHelper.load("cal_copydata"
        		, "entitymeta,dynamicfield,fixedtag,copyvalue",
        		new QFilter("id", "in", ids).toArray());

	    if ((copytDataSetttings == null || copytDataSetttings.length < 1)&&(ids == null || ids.length == 0) ) {
            this.getView().showTipNotification(
            		ResManager.loadKDString("找不到删除数据设置的相关数据，请检查！", "CopyDataListPlugin_3", "fi-cal-formplugin"));
            return;
        }
        // Running total across all settings, shown once at the end.
        Long deleteCount = 0L;
        // Each setting names an entity, a field in that entity and a prefix. Records of that
        // entity whose field starts with the prefix are deleted; for example, fixedtag "CP" gives
        // the filter dynamicfield like "CP%".
        for(DynamicObject copytDataSettting : copytDataSetttings) {
    		String entitymeta = copytDataSettting.getString("entitymeta.number");
    		String dynamicfield = copytDataSettting.getString("dynamicfield");
    		String fixedtag = copytDataSettting.getString("fixedtag");

    		QFilter deleteFilter = new QFilter(dynamicfield, "like", fixedtag+"%");
    		deleteCount =  deleteCount+ DeleteServiceHelper.delete(entitymeta,new QFilter[]{deleteFilter});
        }

        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("总共删除数据%1$s条。", "CopyDataListPlugin_1", "fi-cal-formplugin"), deleteCount));

    }
}
