/*
 * Backs the stock type update form. When the "update" operation succeeds, it reads the chosen
 * organizations, materials and elements and the two flags, records a page operation time in
 * MulTaskCache, and builds the task parameters with StockTypeUpdateHelper. It then stores the
 * batch labels under that time and dispatches the jobs. The progress bar, started when the page is
 * created, repeatedly calls onProgress, which reads progress and messages from the same cache into
 * "resultinfo". Closing the page stops the bar and clears the batch data.
 */
package kd.fi.cal.formplugin.stocktype;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cal.formplugin.domain.MulTaskCache;

import org.apache.commons.lang3.StringUtils;

public class StockTypeUpdatePlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //启动进度条
        getProgressBar().start();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Registers this plugin so the bar's timer calls onProgress.
        getProgressBar().addProgressListener(this);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        if ("update".equals(key)) {
            // A failed update operation dispatches nothing and leaves the previous result text in
            // place.
            if (!event.getOperationResult().isSuccess()){
                return;
            }
            // Clears the old result before dispatchBatchTask writes the new parameter line.
            getModel().setValue("resultinfo", null);
            dispatchBatchTask();
        }
    }


    @Override
    public void onProgress(ProgressEvent e) {
        String curOptime = new MulTaskCache().getPageOpTime(getView().getPageId());
        // A blank operation time means no batch has been started for this page yet.
        if (StringUtils.isBlank(curOptime)) {
            return;
        }
        MulTaskCache reCalCache = new MulTaskCache(curOptime);

        String curMsg = reCalCache.getAndRemoveBatchMsg();

        int percent = reCalCache.getPercent();
        // At 100 the bar shows 99 and the batch data is cleared. For example, a reported 100
        // displays as 99.
        if (percent >= 100) {
            percent = 99;
            reCalCache.clearBatch();
        }
        e.setProgress(percent);
        e.setText("");

        String resultInfo = (String) getModel().getValue("resultinfo");
        // Messages are appended to what is already shown, with a null value treated as empty text.
        resultInfo = resultInfo==null ? "" : resultInfo;
        resultInfo += curMsg;
        getModel().setValue("resultinfo",resultInfo);
    }


    /**
     * 分发任务
     */
    private void dispatchBatchTask(){

        DynamicObjectCollection calorgs = (DynamicObjectCollection)getModel().getValue("calorg");
        DynamicObjectCollection materials = (DynamicObjectCollection)getModel().getValue("material");
        DynamicObjectCollection entitys = (DynamicObjectCollection)getModel().getValue("entity");

        // An empty selection becomes null, which the helper reads as no filter.
        Set<Object> calOrgIds = getBaseDateIds(calorgs);
        Set<Object> materialIds = getBaseDateIds(materials);
        Set<Object> entityIds = getBaseDateIds(entitys);
        boolean containspre = (Boolean)getModel().getValue("containspre");
        boolean containsinit = (Boolean)getModel().getValue("containsinit");
        getModel().setValue("resultinfo", "calOrgIds:[" + calOrgIds + "]materialIds:[" + materialIds +
                "]entityIds:[" + entityIds + "]containspre:[" + containspre + "]containsinit:[" + containsinit + "]\r\n");

        MulTaskCache mulTaskCache = new MulTaskCache(getView().getPageId());
        //清除上次的批处理数据
        mulTaskCache.clearBatch();
        mulTaskCache.setPageOpTime(getView().getPageId());
        String pageOpTime = mulTaskCache.getPageOpTime(getView().getPageId());
        StockTypeUpdateHelper helper = new StockTypeUpdateHelper(calOrgIds,materialIds,entityIds,containspre,containsinit,pageOpTime);
        helper.construactTaskParams();
        //缓存批处理信息
        MulTaskCache recalCache = new MulTaskCache(pageOpTime);
        // The labels are stored before the jobs are dispatched.
        recalCache.addBatch(helper.getBatchstrs());
        helper.dispatchBatchTask();
    }

    private Set<Object> getBaseDateIds(DynamicObjectCollection infos){
        if (infos==null || infos.isEmpty()){
            return null;
        }
        Set<Object> ids = new HashSet<>(4);
        for (DynamicObject info : infos) {
            ids.add(info.getDynamicObject("fbasedataid").get("id"));
        }
        return ids;
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) getView().getControl("progressap");
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭停止计时器
        getProgressBar().stop();
        // 清理进度信息
        new MulTaskCache(getView().getPageId()).clearBatch();
    }

}
