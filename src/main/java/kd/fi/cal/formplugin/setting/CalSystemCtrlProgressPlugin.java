/*
 * Shows a progress bar that starts on binding. On each progress poll it looks up a result map in
 * the cal app cache. While the map is absent, nothing happens and polling continues. Once the map
 * appears, the page completes it, returns it to the parent and closes.
 */
package kd.fi.cal.formplugin.setting;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算期间批量结束初始化、反结束初始化的进度页面：轮询到列表后台放入缓存的结果后，返回给列表并关闭
 */
public class CalSystemCtrlProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS_BAR = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = this.getView().getControl(PROGRESS_BAR);
        progressBar.setPercent(0, this.getView().getFormShowParameter().getCustomParam("system_edit_processtitle"));
        progressBar.start();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onProgress(ProgressEvent e) {
        // 列表页面id + 当前用户 组成初始化结果的缓存key
        String parentPageId = this.getView().getFormShowParameter().getCustomParam("redis_cal_systemctrl_key_two");
        // The key is the current user id, then the parent page id, then a fixed suffix; for
        // example, user 100 and page P1 give "100P1redis_cal_systemctrl_key_one". Whoever stores
        // the result must build the same string.
        String key = RequestContext.get().getCurrUserId() + parentPageId + "redis_cal_systemctrl_key_one";
        IAppCache appCache = AppCache.get("cal");
        Map<String, Object> result = appCache.get(key, Map.class);
        if (result == null) {
            return;
        }
        // Copies the operation under confirm_operation and attaches the cached error text before
        // the map is returned.
        result.put("confirm_operation", result.get("system_edit_operation"));
        result.put("cal_sys_exception", appCache.get("CalSystemCtrlList_error", String.class));
        // Setting 100 marks the bar complete just before the page closes.
        e.setProgress(100);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
