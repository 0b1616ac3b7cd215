/*
 * Drives the home page of the cost-accounting app and its step-by-step initialization guide for
 * the accounting organization chosen in the calorg field. On creation it resolves an accounting
 * organization from the user's current organization, fills the organization and cost-account
 * fields, and shows the guide panel unless the org already counts as initialized. The guide's
 * per-org progress lives in the "cal" app cache under two keys built from the org id: a map of
 * entity name to confirmed flag, and a remaining-item counter. Starting the guide seeds that map.
 * Clicking a node in the custom control opens the matching form; closing it re-checks the data,
 * updates the map and counter, and redraws the nodes. Ending the guide requires four entities
 * confirmed and then deletes both cache keys.
 */
package kd.fi.cal.formplugin.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.JsonUtils;

public class HomePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener, ICloseCallBack {


    /**
     * Key of the accounting-organization field; beforeF7Select also uses it as the property name
     * when filtering cost-account records.
     */
    private String CALORG = "calorg";// 核算组织字段
    private String CALMAINORG = "calmainorg";// 核算主体字段
    private String COSTACCOUNT = "costaccount";//成本账簿字段

    // 核算体系、账簿类型、会计账簿、核算组织本位币设置、基础数据管控策略
    private String[][] systemNodeInfos = {{"bd_accountingsys", ResManager.loadKDString("核算体系", "HomePlugin_0", "fi-cal-formplugin", new Object[0])},
            {"bd_accountbookstype", ResManager.loadKDString("账簿类型", "HomePlugin_1", "fi-cal-formplugin", new Object[0])},
            {"gl_accountbook", ResManager.loadKDString("会计账簿", "HomePlugin_2", "fi-cal-formplugin", new Object[0])},
            {"bd_accountingsys_base", ResManager.loadKDString("核算组织本位币设置", "HomePlugin_3", "fi-cal-formplugin", new Object[0])},
            {"bd_bdctrstratege_formcard", ResManager.loadKDString("基础数据管控策略", "HomePlugin_4", "fi-cal-formplugin", new Object[0])}};

    // 公共配置、核算单映射配置、单据成组关系配置、核算范围划分依据、核算维度
    private String[][] settingNodeInfos = {{"cal_setting", ResManager.loadKDString("公共配置", "HomePlugin_5", "fi-cal-formplugin", new Object[0])},
            {"cal_calbillrule", ResManager.loadKDString("核算单映射配置", "HomePlugin_6", "fi-cal-formplugin", new Object[0])},
            {"cal_billgroupsetting", ResManager.loadKDString("单据成组关系配置", "HomePlugin_7", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_dividebasis", ResManager.loadKDString("核算范围划分依据", "HomePlugin_8", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_caldimension", ResManager.loadKDString("核算维度", "HomePlugin_9", "fi-cal-formplugin", new Object[0])}};

    // 核算政策、成本账簿、核算范围、物料计价方法设置、物料核算维度设置、出入库序列定义
    private String[][] baseNodeInfos = {{"cal_bd_calpolicy", ResManager.loadKDString("核算政策", "HomePlugin_10", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_costaccount", ResManager.loadKDString("成本账簿", "HomePlugin_11", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_calrange", ResManager.loadKDString("核算范围", "HomePlugin_12", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_accounttype", ResManager.loadKDString("物料计价方法设置", "HomePlugin_13", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_materialdimension", ResManager.loadKDString("物料核算维度设置", "HomePlugin_14", "fi-cal-formplugin", new Object[0])},
            {"cal_queuesetting", ResManager.loadKDString("出入库序列定义", "HomePlugin_15", "fi-cal-formplugin", new Object[0])}};

    // 凭证模板、编号规则、引入模板
    private String[][] modelNodeInfos = {{"ai_vchtemplate_configs", ResManager.loadKDString("凭证模板", "HomePlugin_16", "fi-cal-formplugin", new Object[0])},
            {"bos_coderule", ResManager.loadKDString("编号规则", "HomePlugin_17", "fi-cal-formplugin", new Object[0])},
            {"bos_importtemplate", ResManager.loadKDString("引入模板", "HomePlugin_18", "fi-cal-formplugin", new Object[0])}};


    // 核算期间设置、余额初始化
    private String[][] beginNodeInfos = {
            {"cal_sysctrlentity", ResManager.loadKDString("核算期间设置", "HomePlugin_20", "fi-cal-formplugin", new Object[0])},
            {"cal_balance", ResManager.loadKDString("余额初始化", "HomePlugin_19", "fi-cal-formplugin", new Object[0])}};


    // 结束初始化前必须设置/查看的项目
    private String[][] biLunodeInfos = {{"cal_bd_calpolicy", ResManager.loadKDString("核算政策", "HomePlugin_10", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_costaccount", ResManager.loadKDString("成本账簿", "HomePlugin_11", "fi-cal-formplugin", new Object[0])},
            {"cal_bd_calrange", ResManager.loadKDString("核算范围", "HomePlugin_12", "fi-cal-formplugin", new Object[0])},
            {"cal_sysctrlentity", ResManager.loadKDString("核算期间设置", "HomePlugin_20", "fi-cal-formplugin", new Object[0])}};
    // 新增数据后 检查是否初始化 没初始化的 显示初始化页面
    @Override
    public void afterCreateNewData(EventObject e) {
        // Flow: resolve the accounting org, fill the header fields, then decide whether the guide
        // shows. The order matters because every cache helper reads the org from the calorg field.
        super.afterCreateNewData(e);
        // 当前组织
        Long currentOrgId = RequestContext.get().getOrgId();
        // The request context holds the user id as a string; a non-numeric value would throw
        // NumberFormatException here.
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        // 如果当前组织有权限查看相关数据,则查询相关组织
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, currentOrgId, "cal_apphome");
        // Null or 0 means no accounting org is linked. The fields are cleared and the method
        // returns before initGuide, because getOrgId would throw on an empty calorg field.
        if (calOrgId == null || calOrgId == 0) {
            //当前组织无法关联到核算组织
            getModel().setValue(CALORG, null);
            getModel().setValue(CALMAINORG, null);
            // Hidden by collapsing its size through control metadata (see setSelfVisible), not by
            // removing the control.
            setSelfVisible(false, "initguidepanel");
            return;
        }

        // 定主字段
        initCalorgAndCostAccount(calOrgId);

        // 如果已经初始化过则不显示初始化页签,否则显示初始化页签
        initGuide(calOrgId);

    }

    /**
     * Shows or hides the guide panel from isInited. It still calls initGuidePanel in both cases,
     * so the step pages and node data are sent to the client even while the panel is collapsed.
     */
    private void initGuide(Long calOrgId) {
        // isInited also returns false whenever a guide status map exists in the cache, so an
        // unfinished guide keeps the panel visible even after the data is complete.
        boolean inited = isInited(calOrgId);
        if (!inited) {
            // 没初始化的
            setSelfVisible(true, "initguidepanel");
        } else {
            setSelfVisible(false, "initguidepanel");
        }
        // Must run after initCalorgAndCostAccount has set calorg, since the cache lookups inside
        // go through getOrgId.
        initGuidePanel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The begininit and endinit item keys handled in itemClick come from these two toolbars.
        this.addItemClickListeners("toolbarap", "endtool");// 设置toolbar监听
        // 添加监听
        this.addF7Listener(this, COSTACCOUNT, CALORG);

    }

    /**
     * Controls that the view does not have are skipped, so a listed name absent from the form
     * causes no error.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        // Only these two tab keys refresh the grid container; selecting any other tab does
        // nothing.
        if (key.equals("appmiantab") || key.equals("tabpageap")) {
            this.refreshPage();
        }
    }

    @Override
    public void initialize() {

        super.initialize();
        // The sub-main tab control is cast to Tab so this plugin receives tabSelected events.
        Tab apptabs = this.getView().getControl("_submaintab_");
        apptabs.addTabSelectListener(this);
    }

    /**
     * 点击 初始化相关逻辑
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // begininit switches the guide to step 2 and resets progress; endinit checks the required
        // entities before ending the guide.
        String key = evt.getItemKey();
        // Starting again overwrites any existing status map, so earlier progress for this org is
        // lost.
        if ("begininit".equals(key)) {// 开始初始化
            setSelfVisible(false, "step1");
            setSelfVisible(true, "step2");
            this.initStatusCache();
            // 5 system + 6 base + 5 setting + 3 model + 2 begin entries gives 21, which matches
            // the number of distinct keys seeded by initStatusCache.
            int itemCount = systemNodeInfos.length + baseNodeInfos.length + settingNodeInfos.length + modelNodeInfos.length + beginNodeInfos.length;
            this.putItemCount(itemCount);
            // Sends the count to the custom control along with the node list rendered next.
            this.setCustomCtrlProp("itemcount", itemCount);
            refreshStep2Page();
        } else if ("endinit".equals(key)) {// 结束初始化
            // Joins the labels of required entities not yet confirmed, separated by "、". For
            // example, if only the policy and cost book are confirmed, msg is "核算范围、核算期间设置". With
            // no status map, getConfirmed is false for all four, so all four labels appear.
            String msg = Stream.of(biLunodeInfos).filter(v -> !getConfirmed(v[0])).map(v -> v[1]).collect(Collectors.joining("、"));
            // Collectors.joining yields an empty string, never null, when every required entity is
            // confirmed; that case falls through to endInit.
            if (msg != null && msg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("以下必录项目尚未设置/查看，不允许结束初始化", "HomePlugin_22", "fi-cal-formplugin", new Object[0]), msg, MessageTypes.Default);
            } else {
                // Reached only when the four required entries are all confirmed in the cached
                // status map.
                endInit();
            }
        }
    }

    /**
     * Builds a map with every guide entity name set to FALSE. The capacity of 36 leaves room for
     * the 21 keys without rehashing.
     */
    private void initStatusCache() {
        Map<String, Boolean> status = new HashMap<>(36);
        for (String[] node : this.systemNodeInfos) {
            status.put(node[0], Boolean.FALSE);
        }
        for (String[] node : this.baseNodeInfos) {
            status.put(node[0], Boolean.FALSE);
        }
        for (String[] node : this.settingNodeInfos) {
            status.put(node[0], Boolean.FALSE);
        }
        for (String[] node : this.modelNodeInfos) {
            status.put(node[0], Boolean.FALSE);
        }
        for (String[] node : this.beginNodeInfos) {
            status.put(node[0], Boolean.FALSE);
        }

        // Replaces the whole map for the current org in one cache write.
        this.saveStatus(status);
    }

    /**
     * Status is stored per accounting org under "<orgId>.initguide.status", so each org keeps its
     * own guide progress.
     */
    private void saveStatus(Map<String, Boolean> status) {
        long orgId = this.getOrgId();
        IAppCache iAppCache = AppCache.get("cal");
        iAppCache.put(orgId + ".initguide.status", status);
    }

    /**
     * Read-modify-write of the cached map. It relies on the map already existing from
     * initStatusCache. The full map is written back under the same key.
     */
    private void putStatus(String key, boolean value) {
        Map<String, Boolean> cache = this.getStatus();
        cache.put(key, value);
        long orgId = this.getOrgId();
        IAppCache iAppCache = AppCache.get("cal");
        iAppCache.put(orgId + ".initguide.status", cache);
    }

    /**
     * The remaining-item counter has its own key beside the status map; both are deleted together
     * in removeStatus.
     */
    private void putItemCount(Integer value) {
        long orgId = this.getOrgId();
        IAppCache iAppCache = AppCache.get("cal");
        iAppCache.put(orgId + ".initguide.ItemCount", value);
    }

    /**
     * Returns null when the guide has not been started for this org or has been ended.
     */
    private Integer getItemCount() {
        long orgId = this.getOrgId();
        IAppCache iAppCache = AppCache.get("cal");
        return (Integer) iAppCache.get(orgId + ".initguide.ItemCount", Integer.class);
    }

    /**
     * 根据当前核算组织 带出成本账簿
     */
    private void changeCostAccount() {
        // 当前核算组织
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
        // Clears the cost account when no org is selected or the org has no cost account, so a
        // stale book from the previous org is never left in place.
        if (calOrg != null) {
            // 当前核算组织启用的成本账簿
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            // Stores the id returned by OrgHelper.getCostAccountByCalOrg for the selected org.
            if (costAccount != null) {
                this.getModel().setValue(COSTACCOUNT, costAccount.getLong("id"));
            } else {
                this.getModel().setValue(COSTACCOUNT, null);
            }

        } else {
            this.getModel().setValue(COSTACCOUNT, null);
        }

    }

    /**
     * 初始化核算组织和成本账簿
     */
    private void initCalorgAndCostAccount(Long calOrgId) {
        // Guard repeats the check in afterCreateNewData so the method can be called on its own.
        if (calOrgId == null || calOrgId == 0) {
            return;
        }
        // 核算主体字段和核算组织字段赋值
        this.getModel().setValue(CALORG, calOrgId);
        // The accounting entity is set to the same id as the accounting org on first load.
        this.getModel().setValue(CALMAINORG, calOrgId);
        // 核算组织的成本账簿
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
        // Unlike changeCostAccount, this leaves the field untouched when the org has no cost
        // account, because the form is freshly created.
        if (costAccount != null) {
            this.getModel().setValue(COSTACCOUNT, costAccount.getLong("id"));
        }
    }

    /**
     * A null status map means the guide was never started for this org. That case shows step 1
     * with the begininit button and a tip text; any existing map goes straight to step 2.
     */
    private void initGuidePanel() {

        Map<String, Boolean> status = this.getStatus();
        // Null also appears after endInit removed the cache entry, so an ended guide would start
        // from step 1 again if displayed.
        if (status == null) {
            this.setSelfVisible(true, "step1");
            this.setSelfVisible(true, "begininit");
            ((Label) this.getControl("tips_11")).setText(ResManager.loadKDString("在使用应用前，需要进行初始化，让小K帮您一起完成这项工作吧！", "HomePlugin_23", "fi-cal-formplugin", new Object[0]));
            this.setSelfVisible(false, "step2");
        } else {
            this.setSelfVisible(false, "step1");
            this.setSelfVisible(true, "step2");
        }

        // May be null before the guide starts; the value is passed to the control unchanged.
        Integer itemCount = this.getItemCount();
        this.setCustomCtrlProp("itemcount", itemCount);
        // Always redraws the nodes, even in step 1, so the control holds current lock and
        // confirmed flags.
        this.refreshStep2Page();
    }

    /**
     * Builds one node map per entity in the order system, setting, base, model, begin. Each group
     * also reports whether all its entries are confirmed, which decides the colour of its header.
     */
    private void refreshStep2Page() {
        List<Map> nodeInitDatas = new ArrayList();
        boolean isGreenBaseHead = false;
        boolean isGreenSystemHead = false;
        boolean isGreenSettingHead = false;
        boolean isGreenModelHead = false;
        boolean isGreenBeginHead = false;


        // Each call appends to the shared list, so the call order here is the order the control
        // receives the nodes.
        isGreenSystemHead = buildNodeDatas(systemNodeInfos, nodeInitDatas);
        isGreenSettingHead = buildNodeDatas(settingNodeInfos, nodeInitDatas);
        isGreenBaseHead = buildNodeDatas(baseNodeInfos, nodeInitDatas);
        isGreenModelHead = buildNodeDatas(modelNodeInfos, nodeInitDatas);
        isGreenBeginHead = buildNodeDatas(beginNodeInfos, nodeInitDatas);

        // 获取颜色
        greendHead(isGreenBaseHead, isGreenSystemHead, isGreenSettingHead, isGreenModelHead, isGreenBeginHead);
        // Sent after the header flags; setCustomCtrlProp merges the values into the control state,
        // so both sets reach the client.
        this.setCustomCtrlProp("refreshNodes", nodeInitDatas);
    }

    /**
     * 获取头部颜色
     */
    private void greendHead(boolean isGreenBaseHead, boolean isGreenSystemHead, boolean isGreenSettingHead, boolean isGreenModelHead, boolean isGreenBeginHead) {
        // 获取颜色
        this.setCustomCtrlProp("isBaseGreenHead", isGreenBaseHead);
        // Each group has its own property key, so the argument order of greendHead, which starts
        // with base, does not affect the display.
        this.setCustomCtrlProp("isSystemGreenHead", isGreenSystemHead);
        this.setCustomCtrlProp("isSettingGreenHead", isGreenSettingHead);
        this.setCustomCtrlProp("isModelGreenHead", isGreenModelHead);
        this.setCustomCtrlProp("isBeginGreenHead", isGreenBeginHead);
    }

    /**
     * The returned flag ANDs the confirmed flags of the group. For example, true, true, false
     * gives false; an empty group would return true.
     */
    private Boolean buildNodeDatas(String[][] nodeInfos, List<Map> nodeInitDatas) {
        // 获取颜色
        boolean isGreenHead = true;
        for (String[] nodeInfo : nodeInfos) {
            String entityName = nodeInfo[0];
            // Only the four chained entities can be locked; chekLock returns false for everything
            // else.
            boolean lock = false;
            // 获取item，是否锁 因为有前后关系,所以不需要都判断
            lock = this.chekLock(entityName);
            // Reads the cached flag; the database check happens only in closedCallBack after a
            // form is closed.
            boolean confirmed = this.getConfirmed(entityName);
            // A single unconfirmed node turns the group header off.
            isGreenHead &= confirmed;
            // The map shape is fixed by refreshNode: nodeKey, label, lock, confirmed.
            nodeInitDatas.add(this.refreshNode(entityName, nodeInfo[1], lock, confirmed));
        }
        return isGreenHead;
    }


    /**
     * Enforces the chain policy → cost book → range → period settings → balance. Each node stays
     * locked until its predecessor is confirmed. Example: policy confirmed and cost book not gives
     * cost book unlocked and range locked.
     */
    private boolean chekLock(String entityName) {
        // 成本账簿、核算范围、核算期间设置、余额初始化判断锁
        if (entityName.equals("cal_bd_costaccount")) {
            // getStatus(String) returns false when no map exists, so before the guide starts every
            // chained node after the policy reports locked.
            return !this.getStatus("cal_bd_calpolicy");
        } else if (entityName.equals("cal_bd_calrange")) {
            return !this.getStatus("cal_bd_costaccount");
        } else if (entityName.equals("cal_sysctrlentity")) {
            return !this.getStatus("cal_bd_calrange");
        } else if (entityName.equals("cal_balance")) {
            return !this.getStatus("cal_sysctrlentity");
        } else {
            // Entities outside the chain, including the policy itself, are never locked.
            return false;
        }
    }

    /**
     * Decides whether an entity counts as set up after its form closes. Three entities always
     * count, the period-settings entity needs every entry enabled, and the rest need at least one
     * record matching getNodeFilter.
     */
    private boolean getEntityCount(String entityName) {
        // 这些节点缺省视为有数据

        if (Arrays.asList("bd_bdctrstratege_formcard", "ai_vchtemplate_configs", "cal_setting").indexOf(entityName) >= 0) {
            // These three nodes have no data to check, so visiting and closing their form is
            // enough to confirm them.
            return true;
        }
        // The period-settings record is checked entry by entry; mere existence is not enough.
        if ("cal_sysctrlentity".equals(entityName)) {
            // 核算期间设置需所有分录均已启用
            long orgId = this.getOrgId();
            // Uses the org from the calorg field; the same check in isInited uses the id passed
            // in.
            QFilter entityFilter = new QFilter("org", "=", orgId);
            // Loads only the org, the entry cost account and the enabled flag for the first record
            // matching the org.
            DynamicObject sysctrlEntry = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "org,entry.costaccount,entry.isenabled", entityFilter.toArray());
            // Stays false when no record exists or it has no entries.
            boolean sysctrlentity = false;
            if (sysctrlEntry != null) {
                DynamicObjectCollection sysctrlEntryEntry = sysctrlEntry.getDynamicObjectCollection("entry");
                // Breaks at the first disabled entry. For example, enabled, enabled, disabled
                // gives false, and enabled, enabled gives true.
                for (DynamicObject dynamicObject : sysctrlEntryEntry) {
                    if (dynamicObject.getBoolean("isenabled")) {
                        sysctrlentity = true;
                    } else {
                        sysctrlentity = false;
                        break;
                    }
                }
            }
            return sysctrlentity;
        }
        // For entities without an org-specific branch in getNodeFilter the filter is 1 = 1, so any
        // record of that entity counts.
        return QueryServiceHelper.exists(entityName, this.getNodeFilter(entityName).toArray());
    }

    /**
     * Raw HashMap whose four keys are the node format the custom control reads.
     */
    private Map refreshNode(String key, String label, boolean lock, boolean confirmed) {
        HashMap mData = new HashMap();
        mData.put("nodeKey", key);
        mData.put("label", label);
        mData.put("lock", lock);
        mData.put("confirmed", confirmed);
        return mData;
    }

    /**
     * A confirmed flag here means the entity was verified after its form closed, not merely
     * opened.
     */
    private boolean getConfirmed(String entityName) {
        return this.getStatus(entityName);
    }

    /**
     * Handles events from the custom control whose arguments arrive as a JSON string. Only events
     * carrying initGuideEvent are processed, and only the clicklink type opens a form.
     */
    public void customEvent(CustomEventArgs e) {
        String eventArgsStr = e.getEventArgs();
        Map eventArgs = (Map) JsonUtils.jsonToObj(eventArgsStr, Map.class);
        Object initGuideEvent = eventArgs.get("initGuideEvent");
        if (initGuideEvent != null) {
            Object type = eventArgs.get("type");
            // nodeKey must be present in guide events; a missing key throws NullPointerException
            // before the type is checked.
            String entityName = eventArgs.get("nodeKey").toString();
            if ("clicklink".equals(type)) {
                // The casts need the JSON values to come back as Integer; a fractional or very
                // large number would fail the cast.
                int width = (Integer) eventArgs.get("top.outerWidth");
                int height = (Integer) eventArgs.get("top.outerHeight");
                // 判断用户权限
                boolean hasOrgPermission = this.judgeOrgPermission(entityName);
                if (!hasOrgPermission) {
                    this.getView().showMessage(ResManager.loadKDString("该核算组织没有此功能查看权限,请联系管理员添加", "HomePlugin_24", "fi-cal-formplugin", new Object[0]));
                    return;
                }
                handleLinkClick(entityName, width, height);
            }

        }

    }

    /**
     * Starts from true. The voucher-template node is checked against access to an app looked up by
     * its metadata number. Two settings entities skip the org check. Every other entity needs the
     * current accounting org among the user's permitted orgs.
     */
    private boolean judgeOrgPermission(String entityName) {
        boolean hasPermission = true; // 默认有权限
        long orgId = this.getOrgId();
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        // 凭证模板不相同需要单独判断
        boolean notVchTpl = !"ai_vchtemplate_configs".equals(entityName);
        if (!notVchTpl) {
            // The app id comes from EntityMetadataCache, so the check follows the app's registered
            // metadata.
            Boolean isPermission = PermissionServiceHelper.checkUserBizApp(userId, EntityMetadataCache.getAppInfo("iep").getId());
            hasPermission = isPermission;
        }

        // 核算组织本位币设置、公共配置不做组织权限校验
        if (!Arrays.asList("bd_accountingsys_base", "cal_setting").contains(entityName) && notVchTpl) {
            hasPermission = hasPermission(userId, entityName, orgId);
        }
        return hasPermission;
    }

    /**
     * Three outcomes: a null list gives true, an empty list gives false, otherwise the current org
     * must be in the list. The permission item is the same fixed code used for the org F7 filter.
     */
    private Boolean hasPermission(Long userId, String entityName, long orgId) {
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, entityName, "47150e89000000ac");// 有权限查看的所有组织列表
        if (calorgList == null) {
            // 如果该实体不分主业务组织,则返回有权限
            return true;
        }

        if (calorgList != null && calorgList.isEmpty()) {
            // 如果该实体分主业务组织，但此人没有任何组织权限，则返回无查看权限
            return false;
        }

        return calorgList.contains(orgId);
    }

    /**
     * Picks how each node opens: the public configuration as a base form, two nodes as plain
     * forms, and all others as lists. Most lists use the generic list form, with the entity passed
     * as the bill form and the current org as the use org.
     */
    private void handleLinkClick(String entityName, int width, int height) {
        FormShowParameter showParameter = null;
        // 按节点类型选择打开方式
        if (Collections.singletonList("cal_setting").indexOf(entityName) >= 0) {
            showParameter = new BaseShowParameter();
            showParameter.setFormId(entityName);
        } else if (Arrays.asList("bd_bdctrstratege_formcard", "ai_vchtemplate_configs").indexOf(entityName) >= 0) {
            showParameter = new FormShowParameter();
            showParameter.setFormId(entityName);
        } else {
            // List nodes show the data of the current org with the filter panels hidden; three
            // entities map to dedicated list forms.
            showParameter = new ListShowParameter();
            if (entityName.equals("bd_accountingsys_base")) {
                showParameter.setFormId("bd_accountingsys_list");
            } else if ("bos_importtemplate".equals(entityName)) {
                showParameter.setFormId("bos_treelist");
            } else if ("bos_coderule".equals(entityName)) {
                showParameter.setFormId("bos_coderule_list");
            } else {
                showParameter.setFormId("bos_list");
            }
            ((ListShowParameter) showParameter).setShowFilter(false);
            ((ListShowParameter) showParameter).setShowQuickFilter(false);
            ((ListShowParameter) showParameter).setBillFormId(entityName);
            ((ListShowParameter) showParameter).setUseOrgId(this.getOrgId());
        }
        // Every node opens in a new main tab regardless of its parameter type.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The callback routes the close back to closedCallBack of this plugin, where the node
        // status is recomputed.
        showParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        // The parent form id is a fixed string, not the id of this view.
        showParameter.setParentFormId("cal_homepage_grid");
        // Only one pending entity is kept. Opening a second node before the first closes
        // overwrites it, so only the later one is re-checked.
        this.getPageCache().put("entityName", entityName);
        // Nothing is recomputed here; status changes only when the opened form is closed.
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only closes that follow a node click carry an entityName in the page cache; other
        // callbacks pass through.
        super.closedCallBack(closedCallBackEvent);
        String entityName = this.getPageCache().get("entityName");
        if (entityName != null) {
            // Removed before the check so a later unrelated close is not treated as this node
            // again.
            this.getPageCache().remove("entityName");
            // Confirmation comes from the data that now exists, not from what the user did in the
            // opened form.
            boolean confirmed = this.getEntityCount(entityName);
            boolean useConfiremd = this.getStatus(entityName);
            // The counter drops only on a false to true change. Example: count 21, first newly
            // confirmed node gives 20; reopening an already confirmed node leaves 20. A node that
            // turns false again does not raise the counter.
            if (!useConfiremd && confirmed) {
                Integer itemCount = this.getItemCount();
                --itemCount;
                this.putItemCount(itemCount);
                this.setCustomCtrlProp("itemcount", itemCount);
            }

            // 记录状态
            this.putStatus(entityName, confirmed);
            // Redraws all nodes so locks further down the chain open once their predecessor is
            // confirmed.
            this.refreshStep2Page();

        }
    }

    /**
     * Deleting the cache keys is what marks the guide as finished; isInited can then return true
     * once the data checks pass.
     */
    private void endInit() {
        this.removeStatus();
        this.setSelfVisible(false, "initguidepanel");
        this.getView().showMessage(ResManager.loadKDString("已结束初始化", "HomePlugin_25", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * Removes both the status map and the counter for the current org; the keys match saveStatus
     * and putItemCount.
     */
    private void removeStatus() {
        long orgId = this.getOrgId();
        IAppCache iAppCache = AppCache.get("cal");
        iAppCache.remove(orgId + ".initguide.status");
        iAppCache.remove(orgId + ".initguide.ItemCount");
    }

    /**
     * Returns the existence filter for each entity on the current org; the org property differs by
     * entity. Unlisted entities get 1 = 1, which matches every record.
     */
    private QFilter getNodeFilter(String entityName) {
        long orgId = this.getOrgId();
        // 核算体系
        if ("bd_accountingsys".equalsIgnoreCase(entityName)) {
            // The accounting-system check matches records whose business-org entry is a different
            // org from the current one.
            return new QFilter("bizorgentry.bizorg", "!=", orgId);
        } else if ("gl_accountbook".equals(entityName)) {//会计账簿
            return new QFilter("org", "=", orgId);
        } else if ("bd_accountingsys_base".equals(entityName)) {//核算组织本位币设置
            return new QFilter("baseacctorg", "=", orgId);
        } else if ("cal_bd_accounttype".equals(entityName)) {//物料计价设置
            return new QFilter("calorg", "=", orgId);
        } else if ("cal_bd_costaccount".equals(entityName)) {//成本账簿
            return new QFilter("calorg", "=", orgId);
        } else if ("cal_bd_calrange".equals(entityName)) {//核算范围
            return new QFilter("headcalorg", "=", orgId);
        } else if ("cal_bd_materialdimension".equals(entityName)) {//物料核算维度
            return new QFilter("calorg", "=", orgId);
        } else if ("cal_queuesetting".equals(entityName)) {//出入库序列定义
            return new QFilter("calorg", "=", orgId);
        } else if ("cal_sysctrlentity".equals(entityName)) {//核算期间设置
            return new QFilter("org", "=", orgId);
        } else if ("cal_balance".equals(entityName)) {//余额初始化
            return new QFilter("calorg", "=", orgId);
        } else {
            // Used by bd_accountbookstype and the other unlisted entities, so any record of them
            // confirms the node.
            return QFilter.of("1 = 1");
        }
    }

    /**
     * Wraps one property into a map for the merging overload below.
     */
    private void setCustomCtrlProp(String prop, Object value) {
        Map data = new HashMap();
        data.put(prop, value);
        this.setCustomCtrlProp(data);
    }

    /**
     * Merges new properties into the control's current view state, so earlier values such as
     * itemcount, the header flags and the nodes survive later partial updates.
     */
    private void setCustomCtrlProp(Map data) {
        CustomControl node = (CustomControl) this.getView().getControl("generalctrl");
        IClientViewProxy proxy = (IClientViewProxy) node.getView().getService(IClientViewProxy.class);
        // The view state is null until the control first gets data, hence the empty-map fallback.
        Map noneData = (Map) proxy.getViewState(node.getKey());
        if (noneData == null) {
            noneData = new HashMap();
        }

        // New values replace old ones with the same key; other keys are kept.
        noneData.putAll(data);
        node.setData(noneData);
    }

    /**
     * Returns null when the guide has not started or has ended, and callers read null as that
     * state.
     */
    private Map<String, Boolean> getStatus() {
        long orgId = this.getOrgId();
        IAppCache iAppCache = AppCache.get("cal");
        Map<String, Boolean> statusCache = iAppCache.get(orgId + ".initguide.status", Map.class);
        return statusCache;
    }

    /**
     * Returns false instead of reading a missing map. getStatus() is fetched twice, so two cache
     * reads are made.
     */
    private boolean getStatus(String key) {
        return this.getStatus() == null ? false : (Boolean) this.getStatus().get(key);
    }

    /**
     * All cache keys and org filters depend on this value; an empty calorg field throws
     * KDBizException with a message asking for a valid accounting org.
     */
    protected long getOrgId() {
        IDataModel model = this.getModel();
        Object org = model.getValue(CALORG);
        long orgId = 0L;
        // Any value other than a DynamicObject, including null, goes to the exception branch.
        if (org instanceof DynamicObject) {
            orgId = ((DynamicObject) org).getLong("id");

            return orgId;
        } else {
            throw new KDBizException(ResManager.loadKDString("请填写正确的核算组织", "HomePlugin_26", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * 根据核算组织 判断成本账簿、核算政策、核算范围、核算期间设置是否都已就绪,
     * 且缓存中没有初始化标识, 以此判断是否已经初始化
     */
    private boolean isInited(Long calOrgId) {
        // 当前组织已审核启用的成本账簿
        QFilter[] qFilters = new QFilter[]{new QFilter("calorg", "=", calOrgId), new QFilter("enable", "=", true), new QFilter("status", "=", "C")};
        // Initialized means all of these: an audited, enabled cost book for the org (status "C"),
        // at least one accounting policy of any org, a range for the org, every period-settings
        // entry enabled, and no guide status in the cache.
        boolean costAccount = QueryServiceHelper.exists("cal_bd_costaccount", qFilters);
        //核算政策
        boolean existsCalPolicy = QueryServiceHelper.exists("cal_bd_calpolicy", null);
        // 核算范围
        boolean existsCalRange = QueryServiceHelper.exists("cal_bd_calrange", new QFilter("headcalorg", "=", calOrgId).toArray());

        // 核算期间设置,特殊处理,需要所有分录都已启用
        QFilter entityFilter = new QFilter("org", "=", calOrgId);
        // Same entry-by-entry rule as in getEntityCount, but filtered on the id passed in instead
        // of the calorg field.
        DynamicObject sysctrlEntry = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "org,entry.costaccount,entry.isenabled", entityFilter.toArray());
        boolean sysctrlentity = false;
        if (sysctrlEntry != null) {
            DynamicObjectCollection sysctrlEntryEntry = sysctrlEntry.getDynamicObjectCollection("entry");
            // The first disabled entry forces false; a record with no entries also stays false.
            for (DynamicObject dynamicObject : sysctrlEntryEntry) {
                if (dynamicObject.getBoolean("isenabled")) {
                    sysctrlentity = true;
                } else {
                    sysctrlentity = false;
                    break;
                }
            }
        }
        // 当前组织缓存中没有初始化标识
        return costAccount && existsCalPolicy && existsCalRange && sysctrlentity && this.getStatus() == null;
    }

    /**
     * 值改变之后
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change of the accounting org cascades to the accounting entity, the cost book, guide
        // visibility and the grid. A cost-book change only refreshes the grid.
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (CALORG.equals(propertyName)) {
            // 将核算主体改为 核算组织选中的核算组织
            this.getModel().beginInit();
            // Set inside beginInit/endInit so these programmatic changes do not raise
            // propertyChanged again for the entity and cost-book fields.
            this.getModel().setValue(CALMAINORG, this.getModel().getDataEntity().getDynamicObject(CALORG));
            // 根据核算组织 改变成本账簿
            this.changeCostAccount();
            this.getModel().endInit();
            // Values set during init are not pushed automatically, so both fields are refreshed on
            // the client explicitly.
            this.getView().updateView(CALMAINORG);
            this.getView().updateView(COSTACCOUNT);

            // 根据核算组织,判断应用是否已经初始化了
            boolean inited = this.isInited(this.getOrgId());
            // getOrgId throws if the org was cleared, so clearing the field ends here with the
            // "fill in a valid org" message.
            if (inited) {
                // 初始化了,把导航页签隐藏
                this.setSelfVisible(false, "initguidepanel");
            } else {
                // 没有初始化过,就显示导航页签
                this.setSelfVisible(true, "initguidepanel");
                // 更新初始化页面状态
                this.initGuidePanel();

            }
            // The grid is refreshed whether or not the guide is shown.
            this.refreshPage();
        } else if (COSTACCOUNT.equals(propertyName)) {
            // The grid reloads for the newly chosen cost book.
            this.refreshPage();
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the F7 lists of the two registered fields are narrowed here.
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

        // Cost books are limited to the selected org. With no org the filter is calorg = null,
        // which lists only books without an org.
        if (COSTACCOUNT.equals(sourceID)) {
            DynamicObject calOrg = getModel().getDataEntity().getDynamicObject(CALORG);
            QFilter qf = null;
            if (calOrg == null) {
                qf = new QFilter(CALORG, "=", null);
            } else {
                qf = new QFilter(CALORG, "=", calOrg.getPkValue());
            }
            showParameter.getListFilterParameter().setFilter(qf);
        } else if (CALORG.equals(sourceID)) {
            // Orgs are limited to those the user may view for the home-page entity, using the same
            // permission item as hasPermission.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            // 核算组织添加过滤
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_apphome", "47150e89000000ac");// 有权限查看的所有组织列表
            // The filter is built before the null check but applied only when a list came back; a
            // null list leaves the org F7 unfiltered.
            QFilter calorgFilter = new QFilter("id", "in", calorgList);
            if (calorgList != null) {
                showParameter.getListFilterParameter().setFilter(calorgFilter);
            }
        }
    }

    /**
     * Asks the client grid container to run its "trigger" method with an empty argument map.
     */
    private void refreshPage() {
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap();
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }

    /**
     * Shows or hides a control by rewriting its width, height and "gr" metadata. Show sets
     * "inherit" and 1; hide sets "0px" and 0. The size values are keyed by the zh_CN locale only.
     */
    private void setSelfVisible(boolean show, String key) {
        if (show) {
            Map<String, Object> fieldMap = new HashMap();
            Map<String, Object> c1 = new HashMap();
            c1.put("zh_CN", "inherit");
            fieldMap.put("w", c1);
            fieldMap.put("h", c1);
            fieldMap.put("gr", 1);
            this.getView().updateControlMetadata(key, fieldMap);

        } else {
            Map<String, Object> fieldMap = new HashMap();
            Map<String, Object> c1 = new HashMap();
            c1.put("zh_CN", "0px");
            fieldMap.put("w", c1);
            fieldMap.put("h", c1);
            fieldMap.put("gr", 0);
            this.getView().updateControlMetadata(key, fieldMap);


        }
    }
}
