/*
 * Counts successful and failed fee-share results and joins their texts into one localized summary.
 */
package kd.fi.cal.formplugin.calculate.in;

import kd.bos.dataentity.resource.ResManager;

/**
 * 信息提示类
 *
 */
public class FeeShareResultMsg {	
	private int faultsCount =0;
	private int successCount=0;
	private StringBuffer  faultMesg = new StringBuffer();
	private StringBuffer  successMesg = new StringBuffer();	
	public void addSuccess(String text) {
		successCount++;
		successMesg.append(text);
	}
	public void addFault(String text) {
		faultsCount++;
		faultMesg.append(text);
	}
	public String getResultMsg() {
		String msg = ResManager.loadKDString("分摊成功数量:%1$s, 分摊失败数量：%2$s : %3$s\r\n %4$s", "FeeShareResultMsg_0", "fi-cal-formplugin", new Object[0]);
		// The arguments fill the placeholders in order: success count, fault count, success texts,
		// fault texts; the texts were appended with no separator.
		msg = String.format(msg, successCount,faultsCount,successMesg,faultMesg);
		return msg;
	}


}
