package kd.fi.cal.formplugin.setting.accountparams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.util.CommonUtils;

public class CalAccountParamsModifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener {

    private static final Long CAL_PARAM_SETTING_PK = 753692010191415296L;

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("costaccount".equals(key)) {
            // Reads every existing parameter row, with no filter, so the picker can exclude
            // accounts that already have one. Only enabled accounts are offered.
            DynamicObjectCollection col = QueryServiceHelper.query("cal_accountparams", "costaccount", null);
            Set<Long> costAccountIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : col) {
                costAccountIds.add(dynamicObject.getLong("costaccount"));
            }
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("id", "not in", costAccountIds);
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
        BasedataEdit f7Control = (BasedataEdit) this.getView().getControl("costaccount");
        f7Control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object key = formShowParameter.getCustomParams().get("key");
        // In modify mode the caller fixes the account set, so the field is locked.
        if ("batchmodify".equals(key)) {
            this.getView().setEnable(false, new String[]{"costaccount"});
        }
        Object costaccountids = formShowParameter.getCustomParams().get("costaccountids");
        if (costaccountids != null && StringUtils.isNotEmpty(costaccountids.toString())) {
            // 待修改的多个成本账簿
            setCostAccountValue(costaccountids.toString());
        }
    }

    private void setCostAccountValue(String costaccountids) {
        // Empty tokens are skipped and the Set collapses repeats, so "1,,2,1" yields {1, 2}. A
        // non-numeric token makes Long.valueOf throw NumberFormatException.
        String[] idStrArr = costaccountids.split(",");
        Set<Long> costaccountIdSet = new HashSet<>(16);
        for (String s : idStrArr) {
            if (StringUtils.isNotEmpty(s)) {
                costaccountIdSet.add(Long.valueOf(s));
            }
        }
        this.getModel().setValue("costaccount", costaccountIdSet.toArray());
        // 单条数据时查询账簿级参数，填充给修改选项
        if (costaccountIdSet.size() == 1) {
            DynamicObject info = QueryServiceHelper.queryOne("cal_accountparams", "costaccount,endinitcheck,endaccountcheck,endcalinvcheck",
                    new QFilter("costaccount", "in", costaccountIdSet).toArray());
            if (info != null) {
                this.getModel().setValue("endinitcheck", info.getString("endinitcheck"));
                this.getModel().setValue("endaccountcheck", info.getString("endaccountcheck"));
                this.getModel().setValue("endcalinvcheck", info.getString("endcalinvcheck"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if ("btnok".equals(key)) {
            // The check runs before either mode branch. A failure throws before any write, and the
            // form stays open.
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "/KIUHEXROK3D", "cal_accountparams", "47156aff000000ac");
            if (!hasPermission) {
                String failMsg = ResManager.loadKDString("无“账簿级参数”的“新增”权限，请联系管理员", "CalSystemCtrlEditUIPlugin_69", "fi-cal-formplugin");
                throw new KDBizException(failMsg);
            }
            String msg = null;
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // batchmodify：批量修改；batchadd：批量新增
            String parentKey = formShowParameter.getCustomParams().get("key").toString();
            if ("batchmodify".equals(parentKey)) {
                batchModify();
                msg = ResManager.loadKDString("修改成功", "CalAccountParamsModifyPlugin_0", "fi-cal-formplugin");
            } else if ("batchadd".equals(parentKey)) {
                batchAdd();
                msg = ResManager.loadKDString("新增成功", "CalAccountParamsModifyPlugin_1", "fi-cal-formplugin");
            }
            this.getView().returnDataToParent(msg);
            this.getView().close();
        }
    }

    /**
     * 批量新增
     */
    private void batchAdd() {
        // costaccount is a multi-select field. The referenced account of each entry is under
        // "fbasedataid".
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        String endinitcheck = (String) this.getModel().getValue("endinitcheck");
        String endaccountcheck = (String) this.getModel().getValue("endaccountcheck");
        String endcalinvcheck = (String) this.getModel().getValue("endcalinvcheck");
        // key 账簿id
        Map<Long, DynamicObject> map = new HashMap<>(16);
        Map<Object, String> costAccountNameMap = new HashMap<>(16);
        for (DynamicObject costAccount : costAccounts) {
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_accountparams");
            // Every new record is attached under this fixed pid.
            info.set("pid", CAL_PARAM_SETTING_PK);
            DynamicObject fbasedataid = costAccount.getDynamicObject("fbasedataid");
            Long costAccountId = fbasedataid.getLong("id");
            info.set("costaccount", costAccountId);
            info.set("endinitcheck", endinitcheck);
            info.set("endaccountcheck", endaccountcheck);
            info.set("endcalinvcheck", endcalinvcheck);
            map.put(costAccountId, info);
            costAccountNameMap.put(costAccountId, fbasedataid.getString("name"));
        }
        // 查询已存在的账簿级参数
        DynamicObjectCollection infos = QueryServiceHelper.query("cal_accountparams", "costaccount", new QFilter("costaccount", "in", map.keySet()).toArray());
        // 有相同账簿的，则移除不保存（重复不新增）
        for (DynamicObject info : infos) {
            map.remove(info.getLong("costaccount"));
        }
        if (!map.isEmpty()) {
            SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            String msg = ResManager.loadKDString("成本账簿：%1$s，%2$s：%3$s，%4$s：%5$s，账簿级参数新增成功。", "CalAccountParamsModifyPlugin_2", "fi-cal-formplugin");
            String caption = ResManager.loadKDString("新增", "CalAccountParamsListPlugin_1", "fi-cal-formplugin");
            writeLog(endinitcheck, endaccountcheck, endcalinvcheck, map.keySet(), costAccountNameMap, msg, caption);
        }
    }

    /**
     * 批量修改
     */
    private void batchModify() {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        String endinitcheck = (String) this.getModel().getValue("endinitcheck");
        String endaccountcheck = (String) this.getModel().getValue("endaccountcheck");
        String endcalinvcheck = (String) this.getModel().getValue("endcalinvcheck");
        List<Object> costAccountIds = new ArrayList<>(16);
        Map<Object, String> costAccountNameMap = new HashMap<>(16);
        for (DynamicObject costAccount : costAccounts) {
            DynamicObject fbasedataid = costAccount.getDynamicObject("fbasedataid");
            Long costAccountId = fbasedataid.getLong("id");
            costAccountIds.add(costAccountId);
            costAccountNameMap.put(costAccountId, fbasedataid.getString("name"));
        }

        // Updates the entry table directly by SQL instead of saving entities. Cost accounts that
        // have no existing parameter row are not inserted here.
        SqlBuilder builder = new SqlBuilder();
        builder.append("update t_cal_costaccparamsentry set fendinitcheck = ?", endinitcheck);
        builder.append(", fendaccountcheck = ?", endaccountcheck);
        builder.append(", fendcalinvcheck = ?", endcalinvcheck);
        builder.append(" where ");
        builder.appendIn("fcostaccountid", costAccountIds);
        DB.execute(CommonUtils.getCalDBRouteKey(), builder);
        // This template has seven placeholders, while the batch-add one has five. writeLog always
        // passes seven values, and String.format ignores the extras, so the add log omits the
        // third option's name and value.
        String msg = ResManager.loadKDString("成本账簿：%1$s，%2$s：%3$s，%4$s：%5$s，%6$s，%7$s，账簿级参数修改成功。", "CalAccountParamsModifyPlugin_3", "fi-cal-formplugin");
        String caption = ResManager.loadKDString("修改", "CalAccountParamsListPlugin_3", "fi-cal-formplugin");
        writeLog(endinitcheck, endaccountcheck, endcalinvcheck, costAccountIds, costAccountNameMap, msg, caption);
    }

    /**
     * 记录操作日志
     */
    private void writeLog(String endinitcheck, String endaccountcheck, String endcalinvcheck, Collection costAccountIdCollection, Map<Object, String> costAccountNameMap,
                          String msg, String operationName) {
        // 最多显示5个账簿名称
        Set<String> costAccountNames = new HashSet<>(16);
        for (Object costAccountId : costAccountIdCollection) {
            costAccountNames.add("【" + costAccountNameMap.get(costAccountId) + "】");
            if (costAccountNames.size() >= 5) {
                break;
            }
        }

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_accountparams");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        ComboProp endinitcheck1 = (ComboProp) allFields.get("endinitcheck");
        LocaleString displayName = endinitcheck1.getDisplayName();
        // Converts the stored combo value into its display text for the log message.
        String itemByName = endinitcheck1.getItemByName(endinitcheck);

        ComboProp endaccountcheck2 = (ComboProp) allFields.get("endaccountcheck");
        LocaleString displayName2 = endaccountcheck2.getDisplayName();
        String itemByName2 = endaccountcheck2.getItemByName(endaccountcheck);

        ComboProp endcalinvcheck3 = (ComboProp) allFields.get("endcalinvcheck");
        LocaleString displayName3 = endcalinvcheck3.getDisplayName();
        String itemByName3 = endcalinvcheck3.getItemByName(endcalinvcheck);
        String costAccountIdStr = String.join("、", costAccountNames);
        // The suffix depends on the number of ids, not names. For example, seven accounts give
        // five names followed by the suffix.
        if (costAccountIdCollection.size() > 5) {
            String str = ResManager.loadKDString("等", "CalAccountParamsListPlugin_5", "fi-cal-formplugin");
            costAccountIdStr = costAccountIdStr + str;
        }
        String format = String.format(msg, costAccountIdStr, displayName, itemByName, displayName2, itemByName2, displayName3, itemByName3);
        // The log is recorded under the current request's organization.
        CalLogInfo calLogInfo = CalLogUtils.buildCalAppLog("cal_accountparams", operationName, format, RequestContext.get().getOrgId());
        CalLogUtils.addLog(calLogInfo);
    }

}
