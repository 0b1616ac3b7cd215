/*
 * Drives the batch modify and batch clear dialog for check plans (cal_datacheck_plan), choosing
 * the mode from the "pagetype" custom parameter, where "A" means modify and anything else means
 * clear. The two combo fields list the editable fields, and picking options shows the matching
 * inputs and resets the ones not picked. On OK, modify mode validates the picked values into
 * filedValueMap, then saves them onto every plan id passed in the "ids" parameter. Multi-select
 * basedata sub-tables are rewritten with SQL in the same new transaction. Clear mode writes the
 * form's current values of the picked fields onto the plans and saves them directly.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Title:核对计划批量修改 <br>
 *
 */
public class CheckPlanBatchModifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 批量修改页面
     */
    private static final String MODIFY_FIELDS = "modifyfields";

    /**
     * 批量清除页面
     */
    private static final String CLEAR_FIELDS = "clearfields";

    /**
     * 排程月份复选框
     */
    private static final String[] CKMONTH = new String[]{
            "ckjan",
            "ckfeb",
            "ckmar",
            "ckapr",
            "ckmay",
            "ckjun",
            "ckjul",
            "ckaug",
            "cksep",
            "ckoct",
            "cknov",
            "ckdec"};

    /**
     * 排程日期复选框
     */
    private static final String[] CKDATE = new String[]{
            "ckone",
            "cktwo",
            "ckthree",
            "ckfour",
            "ckfive",
            "cksix",
            "ckseven",
            "ckeight",
            "cknine",
            "ckten",
            "ckeleven",
            "cktwelve",
            "ckthirteen",
            "ckfourteen",
            "ckfifteen",
            "cksixteen",
            "ckseventeen",
            "ckeighteen",
            "cknineteen",
            "cktwenty",
            "cktwentyone",
            "cktwentytwo",
            "cktwentythree",
            "cktwentyfour",
            "cktwentyfive",
            "cktwentysix",
            "cktwentyseven",
            "cktwentyeight",
            "cktwentynine",
            "ckthirty",
            "ckthirtyone"};

    /**
     * 排程星期复选框
     */
    private static final String[] CKDAY = new String[]{
            "cksun",
            "ckmon",
            "cktues",
            "ckwed",
            "ckthur",
            "ckfri",
            "cksat"};

    /**
     * 批量修改字段复选框
     */
    private Set<String> modifyComBoFields;

    /**
     * 批量清除字段复选框
     */
    private Set<String> clearComBoFields;

    /**
     * 页面标识
     */
    private String pageType;

    /**
     * 批量修改字段对应的值
     */
    private Map<String, Object> filedValueMap = new HashMap<>(16);

    /**
     * Wires the OK button, the F7 filters for calorg and costaccount, and the schedule tab
     * listener that keeps combdorw in step with the visible schedule page.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
        addF7Listener(this, "calorg", "costaccount");
        Tab tab = (Tab)getControl("tabap");
        // Opening the date page sets combdorw to "d" and the week page sets it to "w"; any other
        // tab leaves it unchanged, so combdorw records the last schedule page the user opened.
        tab.addTabSelectListener(tabselectevent ->
        {
            String key = tabselectevent.getTabKey();
            if ("tabdatepage".equals(key)) {
                getModel().setValue("combdorw", "d");
            } else if ("tabweekpage".equals(key)) {
                getModel().setValue("combdorw", "w");
            }
        });
    }

    /**
     * 添加基础资料字段的F7选择监听
     *
     * @param form F7选择监听
     * @param f7Name 基础资料字段名称
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Controls not found on the form are skipped, so a name can be passed even when that field
        // is absent from the current layout.
        int len = f7Name.length;
        BasedataEdit f7 = null;
        for (int i = 0; i < len; i++) {
            f7 = getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The page type must be read here, before afterBindData and click, because every later
        // branch tests it against "A".
        pageType = (String)getView().getFormShowParameter().getCustomParam("pagetype");
        // Only the option set for the current page is filled; the other set stays null, and later
        // calls read only the set matching pageType.
        if ("A".equals(pageType)) {
            modifyComBoFields = getComBoFields("modifyfields");
        } else {
            clearComBoFields = getComBoFields("clearfields");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 判断当前页面
        if ("A".equals(pageType)) {
            // In modify mode, the option combo is shown, the inputs are filtered to the chosen
            // options, and the schedule panels are set up for the initial repeat mode.
            getView().setVisible(Boolean.TRUE, new String[] {
                    "modifyfields"});
            // 显示复选框字段
            setFiledsVisible("modifyfields");
            // 频率为周时，输入文本框的初始化
            adjustByRepeatMode();
        } else {
            // In clear mode, every option field is disabled, so the values that batch clear writes
            // are the form's initial values and the resets that setFiledsVisible applies.
            getView().setVisible(Boolean.TRUE, new String[] {
                    "clearfields"});
            // 显示复选框字段
            setFiledsVisible("clearfields");
            // 批量清除时，默认字段不可编辑
            getView().setEnable(Boolean.FALSE, clearComBoFields.toArray(new String[clearComBoFields.size()]));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Validation messages and clear errors appear as a tip, and the dialog stays open. A
        // failed save operation shows its OperationResult. The dialog closes only when no error is
        // returned.
        if ((evt.getSource() instanceof Button)) {
            if ("btnok".equals(((Button)evt.getSource()).getKey())) {
                String errorMsg;
                if ("A".equals(pageType)) {
                    // 批量修改
                    errorMsg = validateModifyFields();
                    if (errorMsg == null) {
                        // saveModifyFields returns null when the save succeeds; a non-null result
                        // carries the save operation's failure.
                        OperationResult saveResult = this.saveModifyFields();
                        if (saveResult != null) {
                            this.getView().showOperationResult(saveResult);
                            return;
                        }
                    }
                } else {
                    // 批量清除
                    errorMsg = saveClearFields();
                }
                if (errorMsg != null){
                    this.getView().showTipNotification(errorMsg);
                    return;
                }
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the property name so that each basedata field gets a filter that depends
        // on the other field's current selection.
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            // 成本账簿基础资料过滤
            beforeF7Select4CostAccount(e);
        } else if ("calorg".equals(key)) {
            // 核算组织基础资料过滤
            beforeF7Select4Calorg(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("modifyfields".equals(name)) {
            // 显示复选框字段
            setFiledsVisible("modifyfields");
        } else if ("clearfields".equals(name)) {
            // 显示复选框字段
            setFiledsVisible("clearfields");
        } else if ("repeatmode".equals(name)) {
            adjustByRepeatMode();
        } else if ((name.startsWith("comnoby") || name.startsWith("comweekby"))
                && this.getPageCache().get("loadData") == null) {
            // 将按月下的第几周与第几天同步到排程标签页
            this.getModel().setValue("comno", this.getModel().getValue(name.replace("comweek", "comno")));
            // The replace calls map either month-view field to its pair. For a change to
            // comweekbymonth, comno reads comnobymonth and comweek reads comweekbymonth itself.
            // For comnobymonth, the first replace leaves the name unchanged.
            this.getModel().setValue("comweek", this.getModel().getValue(name.replace("comno", "comweek")));
            // 若同时选中按月下的第几周与第几天，则同步更新按周钩子
            Object commo = this.getModel().getValue("comno");
            Object comweek = this.getModel().getValue("comweek");
            // ckbyweek is ticked only when both the week number and the weekday are non-blank, and
            // it is cleared as soon as either is blank.
            if (name.endsWith("bymonth")) {
                if (commo != null && comweek != null && StringUtils.isNotBlank(commo.toString())
                        && StringUtils.isNotBlank(comweek.toString())) {
                    this.getModel().setValue("ckbyweek", Boolean.TRUE);
                } else {
                    this.getModel().setValue("ckbyweek", Boolean.FALSE);
                }
            }
        }
        // 勾选月份时，显示按月下的第几周与第几天
        setVisibleByMonth(name);
    }

    /**
     * 成本账簿基础资料过滤，过滤核算组织下的账簿
     *
     * @param e F7选择事件
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        QFilter q;
        // 获取选中核算组织
        DynamicObjectCollection calOrgs = (DynamicObjectCollection)getModel().getValue("calorg");
        // Each row of the multi-select collection holds the chosen organisation under fbasedataid,
        // so the ids come from that nested object.
        if (calOrgs != null && !calOrgs.isEmpty()) {
            // 过滤核算组织
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject calOrg : calOrgs) {
                orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Example: with organisations 100 and 200 chosen, the cost account list shows only
            // accounts whose calorg is 100 or 200.
            q = new QFilter("calorg", "in", orgIds);
        } else {
            // With no organisation chosen, the list falls back to enabled accounts only.
            q = new QFilter("enable", "=", '1');
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 核算组织基础资料过滤，只能选择账簿所属的核算组织
     *
     * @param e F7选择事件
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        // When no cost account is chosen, no filter is set and the organisation list keeps its
        // default filter.
        if (costAccounts != null && !costAccounts.isEmpty()) {
            Set<Long> costAccountIds = new HashSet<>(16);
            for (DynamicObject costAccount : costAccounts) {
                costAccountIds.add(costAccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            Set<Long> orgIds = new HashSet<>(16);
            // Each chosen account's calorg is looked up in cal_bd_costaccount. The
            // try-with-resources closes the DataSet after iteration.
            try (DataSet accountDataSet = QueryServiceHelper.queryDataSet("", "cal_bd_costaccount",
                    "id,calorg", new QFilter("id", "in", costAccountIds).toArray(), null)) {
                for (Row account : accountDataSet) {
                    orgIds.add(account.getLong("calorg"));
                }
            }
            // Example: accounts owned by organisations 100 and 100 and 300 leave the set {100,
            // 300}, so only those two organisations can be picked.
            QFilter q = new QFilter("id", "in", orgIds);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 选择复选框后字段显示、不显示设置
     *
     * @param propertyName 复选框字段
     */
    private void setFiledsVisible(String propertyName) {
        // 获取选中的字段
        String selectFields = (String)this.getModel().getValue(propertyName);
        // The page's full option set is copied so that rangedate can be swapped below without
        // changing the field kept on the plugin.
        Set<String> comBoFields = new HashSet<>(16);
        // 获取复选框中的全部字段
        if ("modifyfields".equals(propertyName)) {
            comBoFields.addAll(modifyComBoFields);
        } else {
            comBoFields.addAll(clearComBoFields);
        }
        // 所有字段先隐藏
        this.getView().setVisible(Boolean.FALSE, comBoFields.toArray(new String[comBoFields.size()]));
        // When nothing is picked, selectFieldsSet stays empty, so all option inputs stay hidden
        // and every one is reset in the loop below.
        Set<String> selectFieldsSet = new HashSet<>(16);
        if (selectFields != null) {
            selectFieldsSet = new HashSet<>(Arrays.asList(CommonUtils.trimComma(selectFields).split(",")));
            // 选中显示的字段
            this.getView().setVisible(Boolean.TRUE, selectFieldsSet.toArray(new String[0]));
        }
        // 下拉框中的“日期范围”字段特殊分开处理
        if (comBoFields.remove("rangedate")) {
            // The rangedate option has no input of its own; it stands for the startDate and
            // endDate pair, so both lists are expanded the same way.
            comBoFields.add("startDate");
            comBoFields.add("endDate");
        }
        if (selectFieldsSet.contains("rangedate")) {
            selectFieldsSet.add("startDate");
            selectFieldsSet.add("endDate");
        }
        // Each option that is not picked has its value reset, so a value typed before the option
        // was un-picked is not written by a later save.
        for (String field : comBoFields) {
            // 没有选中的字段进行清空
            if (!selectFieldsSet.contains(field)) {
                // repeatmode resets to "n" and cyclenum resets to 1 instead of null, which matches
                // the defaults that adjustByRepeatMode expects.
                if ("repeatmode".equals(field)) {
                    this.getModel().setValue(field, "n");
                } else if ("cyclenum".equals(field)) {
                    this.getModel().setValue(field, 1);
                } else {
                    this.getModel().setValue(field, null);
                }
            }
        }
    }

    /**
     * 核对方案批量修改校验，用户选择的字段若为空，则提示
     *
     */
    private String validateModifyFields() {
        // A null combo value means that no option is picked, and the generic prompt is returned.
        String selectFields = (String)getModel().getValue("modifyfields");
        if (selectFields == null) {
            return ResManager.loadKDString("请选择要执行的数据。", "CheckPlanBatchModifyPlugin_0", "fi-cal-formplugin");
        }
        // Example: "repeatmode,rangedate" becomes "repeatmode,startDate,endDate", so each date is
        // checked as its own field.
        selectFields = selectFields.replaceAll("rangedate", "startDate,endDate");
        String[] selectFieldsArr = CommonUtils.trimComma(selectFields).split(",");
        StringBuilder nullFields = new StringBuilder();
        // The map is rebuilt on every validation, so saveModifyFields only sees values from the
        // latest click. It relies on this method having run first.
        filedValueMap = new HashMap<>(16);
        for (String field : selectFieldsArr) {
            IDataEntityProperty fieldProPerty = this.getModel().getProperty(field);
            Object fieldValue = this.getModel().getValue(field);
            boolean isNullField = false;
            if (fieldValue == null) {
                isNullField = true;
            }
            // A combo counts as empty when its value is the empty string, and a multi-select
            // basedata counts as empty when its collection has no rows.
            if (fieldProPerty instanceof ComboProp && "".equals(fieldValue)) {
                isNullField = true;
            }
            if (fieldProPerty instanceof DynamicCollectionProperty && fieldValue != null
                    && ((DynamicObjectCollection)fieldValue).isEmpty()) {
                isNullField = true;
            }
            if (isNullField) {
                nullFields.append(fieldProPerty.getDisplayName());
                nullFields.append("，");
            } else {
                filedValueMap.put(field, fieldValue);
            }
        }
        // The display names of all empty fields are joined with full-width commas, and the same
        // list fills both placeholders of the message.
        if (nullFields.length() > 0) {
            String fieldNames = CommonUtils.trimComma(nullFields.toString());
            return String.format(ResManager.loadKDString("当“修改字段”为“%1$s”时，“%2$s”字段必录，不能为空，请确认。", "CheckPlanBatchModifyPlugin_5", "fi-cal-formplugin",
                    new Object[0]), fieldNames, fieldNames);
        }
        return null;
    }

    /**
     * 批量修改
     *
     */
    private OperationResult saveModifyFields() {
        // The picked-options string is re-read here only to test for repeatmode; the values to
        // write come from filedValueMap.
        String selectFields = (String)this.getModel().getValue("modifyfields");
        selectFields = selectFields.replaceAll("rangedate", "startDate,endDate");
        // The ids arrive as a JSON array in the show parameter, and the cast on them below
        // requires each element to be a Long.
        Object[] ids = ((JSONArray)getView().getFormShowParameter().getCustomParam("ids")).toArray();
        DynamicObject[] billInfos =
            BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("cal_datacheck_plan"));
        // aliasNameSet collects the sub-table names to clear. insertParamMap maps each of those
        // names to its rows of (fpkid, fid, fbasedataid).
        Set<String> aliasNameSet = new HashSet<>(16); // 子表名称集合
        Map<String, List<Object[]>> insertParamMap = new HashMap<>(16); // key是子表名称，value是循环对应的子表信息集合
        // 循环所修改信息，更新各自表内容，子表单独处理
        for (Map.Entry<String, Object> entry : filedValueMap.entrySet()) {
            String fieldKey = entry.getKey();
            Object fieldValue = entry.getValue();
            IDataEntityProperty fieldProPerty = this.getModel().getProperty(fieldKey);
            // Plain fields are set on every loaded plan, and the save operation below persists
            // them; multi-select collections fall through to the SQL path.
            if (!(fieldProPerty instanceof DynamicCollectionProperty)) {
                for (DynamicObject billInfo : billInfos) {
                    billInfo.set(fieldKey, fieldValue);
                }
                continue;
            }
            // 如果是子表，记录修改表字段名称
            String aliasName =
                MetadataServiceHelper.getDataEntityType("cal_datacheck_plan").getProperty(fieldKey).getAlias();
            // The alias comes from the plan entity's property metadata, and it names the physical
            // sub-table that holds the multi-select rows.
            aliasNameSet.add(aliasName);
            // 如果是子表，记录修改信息
            List<Object[]> insertList = new ArrayList<>(16);
            DynamicObjectCollection valueDymCol = (DynamicObjectCollection)fieldValue;
            for (DynamicObject valueDym : valueDymCol) {
                // Each chosen basedata value gets one new primary key per plan. For example, 2
                // chosen values and 3 plans give 6 rows, and the ids are generated before the
                // transaction opens.
                long[] pkidArr = DB.genLongIds(aliasName, ids.length);
                int i = 0;
                for (Object id : ids) {
                    long fpkid = pkidArr[i];
                    // Each plan id becomes fid and the chosen basedata id becomes fbasedataid, so
                    // every plan ends up with the same set of selections.
                    long fid = (long)id;
                    long fbasedataid = valueDym.getLong("fbasedataid_id");
                    insertList.add(new Object[] {
                            fpkid,
                            fid,
                            fbasedataid});
                    i++;
                }
            }
            insertParamMap.put(aliasName, insertList);
        }
        // Choosing repeatmode also copies the whole schedule tab (months, dates, weekdays,
        // combdorw, comno and comweek) onto each plan.
        if (selectFields.contains("repeatmode")) {
            setSchedule(billInfos);
        }
        // 子表信息先删除后新增，PKID在事务开始前获取
        try (TXHandle t = TX.requiresNew()) {
            // The save operation, the sub-table deletes and the inserts all run in one new
            // transaction; any exception marks it for rollback and is rethrown.
            try {
                OperateOption option = OperateOption.create();
                OperationResult result =
                    OperationServiceHelper.executeOperate("save", "cal_datacheck_plan", billInfos, option);
                // A failed save returns its result before any sub-table SQL runs, and click shows
                // that result.
                if (!result.isSuccess()) {
                    return result;
                }
                // 更新多选基础资料子表信息，先根据ID批量删除子表内所有内容
                if (!aliasNameSet.isEmpty()) {
                    // All existing rows for the edited plans are deleted from each touched
                    // sub-table, so the inserts below replace the selections rather than adding to
                    // them.
                    for (String aliasName : aliasNameSet) {
                        String deleteSql = "DELETE FROM " + aliasName + " WHERE fid in (" + StringUtils.join(ids, ",") + ")";
                        DB.execute(CommonUtils.getCalDBRouteKey(), deleteSql);
                    }
                }
                // Each sub-table's rows go in as one batch through the cal database route.
                if (!insertParamMap.isEmpty()) {
                    for (Map.Entry<String, List<Object[]>> insertParam : insertParamMap.entrySet()) {
                        String insertSql =
                            "INSERT INTO " + insertParam.getKey() + " (fpkid, fid, fbasedataid)VALUES(?,?,?)";
                        // 批量新增子表信息
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertSql, insertParam.getValue());
                    }
                }
            } catch (Exception e1) {
                t.setRollback(true);
                throw e1;
            }
        }
        // The success message is shown only after the transaction block finishes without an
        // exception.
        this.getView().showMessage(ResManager.loadKDString("修改成功", "CheckPlanBatchModifyPlugin_2", "fi-cal-formplugin", new Object[0]));
        return null;
    }

    /**
     * 批量清除
     *
     */
    private String saveClearFields() {
        // Clear mode has no per-field validation; it only requires at least one option to be
        // picked.
        String selectFields = (String)this.getModel().getValue("clearfields");
        if (selectFields == null) {
            return ResManager.loadKDString("请选择要执行的数据。", "CheckPlanBatchModifyPlugin_0", "fi-cal-formplugin");
        }
        // The rangedate option is expanded to startDate and endDate, as in modify mode, before the
        // field list is split.
        selectFields = selectFields.replaceAll("rangedate", "startDate,endDate");
        String[] selectFieldsArr = CommonUtils.trimComma(selectFields).split(",");
        Map<String, Object> filedValueMap = new HashMap<>(16);
        for (String field : selectFieldsArr) {
            // The values come from the form as it is, and those inputs are disabled on this page.
            Object fieldValue = this.getModel().getValue(field);
            filedValueMap.put(field, fieldValue);
        }
        Object[] ids = ((JSONArray)getView().getFormShowParameter().getCustomParam("ids")).toArray();
        // Only the picked fields are loaded for the plans whose ids are in the "ids" parameter,
        // and the same comma-trimmed field list is used for the selection.
        DynamicObject[] billInfos = BusinessDataServiceHelper.load("cal_datacheck_plan",
                CommonUtils.trimComma(selectFields), new QFilter("id", "in", ids).toArray());
        for (DynamicObject billInfo : billInfos) {
            for (Map.Entry<String, Object> entry : filedValueMap.entrySet()) {
                billInfo.set(entry.getKey(), entry.getValue());
            }
        }
        // The plans are saved directly through SaveServiceHelper, without the save operation that
        // batch modify runs.
        SaveServiceHelper.save(billInfos);
        this.getView().showMessage(ResManager.loadKDString("清除成功", "CheckPlanBatchModifyPlugin_3", "fi-cal-formplugin", new Object[0]));
        return null;
    }

    /**
     * 设置排程页签中的字段值
     *
     * @param billInfos 表数据
     */
    private void setSchedule(DynamicObject[] billInfos) {
        // Every schedule field is copied from the form onto each plan, whether or not it was
        // changed, so the whole schedule on the plans matches the dialog.
        for (DynamicObject billInfo : billInfos) {
            for (String month : CKMONTH) {
                billInfo.set(month, this.getModel().getValue(month));
            }
            for (String date : CKDATE) {
                billInfo.set(date, this.getModel().getValue(date));
            }
            for (String day : CKDAY) {
                billInfo.set(day, this.getModel().getValue(day));
            }
            billInfo.set("combdorw", this.getModel().getValue("combdorw"));
            billInfo.set("comno", this.getModel().getValue("comno"));
            billInfo.set("comweek", this.getModel().getValue("comweek"));
        }
    }

    /**
     * 获取批量修改/清除下的复选框字段值
     *
     */
    private Set<String> getComBoFields(String fieldNames) {
        // Collects the option values of the named combo, and these values are also the keys of the
        // inputs that each option controls.
        Set<String> ComBoValueSet = new HashSet<>(16);
        ComboProp comBo = (ComboProp)this.getModel().getProperty(fieldNames);
        List<ValueMapItem> items = comBo.getComboItems();
        for (ValueMapItem item : items) {
            String value = item.getValue();
            ComBoValueSet.add(value);
        }
        return ComBoValueSet;
    }

    /**
     * 设置month分组是否可见
     *
     * @param name 复选框字段值
     */
    private void setVisibleByMonth(String name) {
        // Only the twelve month checkboxes can trigger the visibility change below.
        boolean isMonth = false;
        for (String propMonth : CKMONTH) {
            if (name.equals(propMonth)) {
                isMonth = true;
                break;
            }
        }
        if (isMonth) {
            // The month-view week and day fields are shown while at least one month is ticked. The
            // loop stops at the first ticked month.
            boolean changeMonth = false;
            for (String month : CKMONTH) {
                boolean b = Boolean.parseBoolean(this.getModel().getValue(month).toString());
                if (b) {
                    changeMonth = b;
                    break;
                }
            }
            this.getView().setVisible(changeMonth, new String[] {
                    "comnobymonth"});
            this.getView().setVisible(changeMonth, new String[] {
                    "comweekbymonth"});
            // When no month is ticked, ckbyweek is unticked as well, because the month-view week
            // and day it depends on are hidden.
            if (!changeMonth) {
                this.getModel().setValue("ckbyweek", Boolean.FALSE);
            }
            return;
        }
    }

    /**
     * 根据核对频率，显示不同的显示信息，并对输入框进行初始化
     *
     */
    private void adjustByRepeatMode() {
        // All four schedule panels are hidden first, cyclenum is re-enabled and reset to 1, and
        // then only the panel for the current mode is shown.
        String repeatMode = (String)this.getModel().getValue("repeatmode");
        IFormView formView = this.getView();
        formView.setVisible(Boolean.FALSE, new String[] {"flexpweek", "flexpworday", "flexpmonths", "flexpbyweek"});
        FieldEdit txtCycleNum = (FieldEdit)formView.getControl("cyclenum");
        txtCycleNum.setEnable("", true, -1);
        repeatMode = repeatMode.trim();
        getModel().setValue("cyclenum", 1);
        switch (repeatMode) {
            // The weekly mode shows the weekday panel and locks the repeat count at 1.
            case "w":
                // 周
                this.getView().setVisible(Boolean.TRUE, new String[] {"flexpweek"});
                // 禁用重复值
                txtCycleNum.setEnable("", false, -1);
                break;
            // The monthly mode shows the working-day panel and leaves the repeat count editable.
            case "m":
                // 月
                this.getView().setVisible(Boolean.TRUE, new String[] {"flexpworday"});
                break;
            // The yearly mode shows the month panel and keeps the repeat count editable.
            case "y":
                // 年
                txtCycleNum.setEnable("", true, -1);
                formView.setVisible(true, new String[] {"flexpmonths"});
                break;
            // "n" has no break, so it falls through to the empty case, and both leave the repeat
            // count disabled with no panel shown.
            case "n":
                // 不循环
                txtCycleNum.setEnable("", false, -1);
            case "":
                // 空，禁用重复值
                txtCycleNum.setEnable("", false, -1);
                break;
            // Any other value leaves every panel hidden and the repeat count enabled at 1.
            default:
                break;
        }
    }

}
