/*
 * Opens the account-parameter batch add or modify form as a modal dialog, passing the operation
 * key and the cost account ids as custom parameters.
 */
package kd.fi.cal.formplugin.setting.accountparams;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开账簿级参数批量新增/修改界面（cal_accountparamsmodify），关闭后回调打开它的插件
 */
public class ShowAccountParamsModifyViewHelper {

    private static final String FORM_ID = "cal_accountparamsmodify";

    /**
     * @param operationKey batchadd 批量新增，batchmodify 批量修改
     * @param costAccountIds 成本账簿 id，逗号分隔（可为空）
     */
    public static void showModifyView(String operationKey, String caption, String costAccountIds,
            AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.setCaption(caption);
        showParameter.setCustomParam("key", operationKey);
        showParameter.setCustomParam("costaccountids", costAccountIds);
        // Modal display keeps the calling page waiting until this dialog closes and triggers the
        // callback.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the form id, so the calling plugin's close handler can recognize
        // this dialog's return by that key.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, FORM_ID));
        plugin.getView().showForm(showParameter);
    }
}
