/*
 * Drives a floating progress form for a copy run. Once data is bound, it reads the ids passed as
 * copyDataParam, starts the progress bar and queues a CopyDataTask on a shared single-thread pool.
 * The bar then calls onProgress, which reads the page cache keys progresss, entitycount and
 * datacount to set the bar, its text and two labels. When the cached progress reaches 100, the
 * form closes and shows the copied count.
 */
package kd.fi.cal.formplugin.data;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class TaskProgresssPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String CALC_PROGRESSBAR = "progressbarap";
	
	/**
	 * Static and sized one, so copy tasks queued by every open form in this JVM run one after
	 * another.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(CALC_PROGRESSBAR, 1);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar) this.getView()
				.getControl(CALC_PROGRESSBAR);
		// Registering this plugin is what makes the bar call onProgress while it runs.
		progressBar.addProgressListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		JSONArray paraJS = (JSONArray) this.getView().getFormShowParameter()
				.getCustomParam("copyDataParam");

		start(paraJS.toArray());
	}
	

	@Override
	public void onProgress(ProgressEvent paramProgressEvent) {
		// 缓存中的进度
		String startProgress = this.getPageCache().get("progresss");
		// With no cached value there is nothing to show yet, so the bar keeps its current state.
		if (startProgress == null)
			return;
		if (StringUtils.isBlank(startProgress)) {
			paramProgressEvent.setProgress(0);
			paramProgressEvent.setText(ResManager.loadKDString("未开始", "TaskProgresssPlugin_0", "fi-cal-formplugin"));
			return;
		}

		String text = ResManager.loadKDString("进行中 ...", "TaskProgresssPlugin_2", "fi-cal-formplugin");

		int progress = this.getProgressPresent();
		// A value of 100 or more marks the end: the form closes and the datacount cache value is
		// shown as the total.
		if (progress >= 100) {
			this.getView().close();
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("总共复制数据%1$s条。",
					"TaskProgresssPlugin_1", "fi-cal-formplugin"), this.getPageCache().get("datacount")));
		}
		if (startProgress.equals("false")) {
			text = ResManager.loadKDString("已取消执行", "TaskProgresssPlugin_3", "fi-cal-formplugin");
		}
		
		paramProgressEvent.setProgress(progress);
		paramProgressEvent.setText(text);
		Label entitycount = this.getView().getControl("entitycount");
		Label datacount = this.getView().getControl("datacount");
		entitycount.setText( this.getPageCache().get("entitycount"));
		datacount.setText( this.getPageCache().get("datacount"));
	}


	private void start(Object[] ids) {
		ProgressBar progressBar = this.getView().getControl(CALC_PROGRESSBAR);
		progressBar.setPercent(0,ResManager.loadKDString("开始执行 ...", "TaskProgresssPlugin_5", "fi-cal-formplugin"));

		progressBar.start();

		// 在线程池中异步执行复制任务
		CopyDataTask calcTask = new CopyDataTask(RequestContext.get(),this.getView().getPageId(),ids);
		// The task gets the request context and page id captured here on the form thread, before
		// it runs on the pool thread.
		threadPool.execute(calcTask);
	}

	private int getProgressPresent() {
			int progress = 0;
			// A missing or empty cache value counts as 0; otherwise the value must be an integer
			// string, e.g. "45" gives 45.
			String cacheProgress = this.getPageCache().get("progresss");
			if (!StringUtils.isEmpty(cacheProgress))
				progress = Integer.parseInt(cacheProgress);
		
		return progress;
	}
}
