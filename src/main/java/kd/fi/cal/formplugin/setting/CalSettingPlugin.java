/*
 * Drives a cost-calculation settings form. After data binding it fills several combo controls with
 * options read from the metadata of the balance, cost-record and cost-detail entities. When
 * selections change it enforces rules on them. Group-column changes are diffed against the
 * previous value, expanded or trimmed along the storage-org/warehouse/location chain and the
 * owner/ownertype pair, then written back as one comma-joined string. Unchecking a dimension,
 * divide-basis or allocation-standard option is blocked while other records still reference it,
 * and any change to the allocation standards rebuilds the automatic-standard combo.
 */
package kd.fi.cal.formplugin.setting;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

public class CalSettingPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Relation arrays list the columns pulled into the selection when the first element is chosen;
     * choosing location, for example, also adds warehouse and storageorgunit.
     */
    private String[] STORAGE_ORG_RELATION = {"storageorgunit"};
    private String[] WAREHOUSE_RELATION = {"storageorgunit", "warehouse"};
    private String[] LOCATION_RELATION = {"storageorgunit", "warehouse", "location"};
    private String[] OWNER_RELATION = {"owner", "ownertype"};
    /**
     * Remove arrays list the columns dropped together when the first element is unchecked and
     * nothing below it in the chain is still chosen.
     */
    private String[] STORAGE_ORG_REMOVE = {"storageorgunit", "warehouse", "location"};
    private String[] WAREHOUSE_REMOVE = {"warehouse", "location"};
    private String[] LOCATION_REMOVE = {"location"};

    /**
     * Key of the group-columns multi-select; propertyChanged matches the same key as a literal, so
     * both must change together.
     */
    private String GROUP_COL = "calgroupcols";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The cast assumes the show parameter is a BaseShowParameter; any other source fails with
        // ClassCastException before the fixed id is set.
        BaseShowParameter params = (BaseShowParameter) e.getSource();
        // 始终打开固定的设置记录
        params.setPkId(683799445774680063L);
    }

    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Each init call replaces the option list of one control. The automatic-standard options
        // are built from the bound model value rather than from the esstandards control items, so
        // they match the loaded record.
        initExpenseStandard();
        initAutoEsStandard();
        initDivideBasisControl();// 初始化划分依据控件
        initCalDimensionControl();
        initCostRecordExtFields();//初始化汇总列扩展字段
        initCalGroupCols();
    }

    private void initCalGroupCols() {
        // Options come out in metadata order with no priority sorting, so an empty list is passed.
        List<String> list = new ArrayList<>();
        // 成本记录字段列表
        List<ComboItem> items = getCostRecordComBo(list);
        ComboEdit co = (ComboEdit) this.getView().getControl(GROUP_COL);
        co.setComboItems(items);
    }

    private void initCostRecordExtFields() {
        List<String> list = new ArrayList<>();
        // 成本记录字段列表
        List<ComboItem> items = getCostRecordComBo(list);
        ComboEdit co = (ComboEdit) this.getView().getControl("costrecordextcols");
        co.setComboItems(items);
    }

    /**
     * 初始化核算维度，保证核算维度与余额表保持一致
     */
    private void initCalDimensionControl() {
        // These names are moved to the front of the option list in this order; all other balance
        // fields follow them.
        List<String> list = new ArrayList<>();
        // 优先排序的字段
        list.add("assist");
        list.add("lot");
        List<ComboItem> items = getCalBalanceComBo(list);
        ComboEdit co = (ComboEdit) this.getView().getControl("caldimensioncols");
        co.setComboItems(items);
    }

    /**
     * 初始化划分依据控件,保证划分依据与余额表结构保持一致
     */
    private void initDivideBasisControl() {
        // The org, owner and storage chain lead the option list in this order, ahead of the
        // remaining balance fields.
        List<String> list = new ArrayList<>();
        // 优先排序的字段
        list.add("calorg");
        list.add("owner");
        list.add("storageorgunit");
        list.add("warehouse");
        list.add("location");
        List<ComboItem> items = getCalBalanceComBo(list);
        ComboEdit co = (ComboEdit) this.getView().getControl("dividebasiscols");
        co.setComboItems(items);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs after a value is committed, so handlers here see the new value in the model and the
        // old one only through the change set.
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if ("caldimensioncols".equals(propertyName)) {
            this.doCalDimensionChanged(e);
        } else if ("esstandards".equals(propertyName)) {
            this.initAutoEsStandard();
        } else if ("calgroupcols".equals(propertyName)) {
            solveStorageAndOwnerInfo(e);
        }
    }

    /**
     * 选择仓位时带出库存组织、仓库；选择仓库时带出库存组织；
     * 选择货主或货主类型时两者一并带出，取消勾选时相应移除
     */
    private void solveStorageAndOwnerInfo(PropertyChangedArgs e) {
        // The model already holds the new selection at this point; an empty selection returns
        // without writing anything back.
        Object groupCol = this.getModel().getValue(GROUP_COL);
        String groupColValue = (groupCol == null ? "" : String.valueOf(groupCol));
        if (StringUtils.isEmpty(groupColValue)) {
            return;
        }
        // A set removes duplicates, but the written-back string then follows hash order rather
        // than the user's order.
        Set<String> groupChooseValueList = new HashSet<>(16);
        String[] split = groupColValue.split(",");
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                groupChooseValueList.add(s);
            }
        }
        // Columns present in the old value but missing from the new one, i.e. the ones just
        // unchecked.
        List<String> currentRemove = this.removeInfo(e);

        // Additions run before removals. Example: with warehouse still chosen, unchecking
        // storageorgunit re-adds it through the warehouse relation, and removeStorageInfo then
        // keeps it because warehouse remains, so storageorgunit stays checked.
        addStorageInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeStorageInfo(currentRemove, groupChooseValueList);
        }

        // Because addOwnerInfo first restores the pair, unchecking either owner or ownertype ends
        // with both removed by removeOwnerInfo.
        addOwnerInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeOwnerInfo(currentRemove, groupChooseValueList);
        }

        String chosenGroupCol = getGroupColJson(groupChooseValueList);
        this.getModel().setValue(GROUP_COL, chosenGroupCol);
    }

    /**
     * Joins the columns with commas and no trailing separator, e.g. {owner, ownertype} gives
     * "owner,ownertype"; an empty collection gives "".
     */
    private String getGroupColJson(Collection<String> groupChooseValueList) {
        StringBuilder sb = new StringBuilder();
        List<String> groupChooseTmp = new ArrayList<>(groupChooseValueList);
        for (int i = 0; i < groupChooseTmp.size(); i++) {
            if (i == groupChooseTmp.size() - 1) {
                sb.append(groupChooseTmp.get(i));
            } else {
                sb.append(groupChooseTmp.get(i)).append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Unchecking storageorgunit clears the whole chain only when neither warehouse nor location is
     * still chosen; otherwise the earlier add step keeps it.
     */
    private void removeStorageInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (currentRemove.contains("storageorgunit")) {
            if (!groupChooseValueList.contains("warehouse") &&!groupChooseValueList.contains("location")) {
                List<String> storage = Stream.of(STORAGE_ORG_REMOVE).collect(Collectors.toList());
                removeChoose(groupChooseValueList, storage);
            }
        }

        // Unchecking warehouse drops warehouse and location unless location is still chosen, in
        // which case the chain is kept intact.
        if (currentRemove.contains("warehouse")) {
            if (!groupChooseValueList.contains("location")) {
                List<String> warehouse = Stream.of(WAREHOUSE_REMOVE).collect(Collectors.toList());
                removeChoose(groupChooseValueList, warehouse);
            }
        }

        // Location is the bottom of the chain, so unchecking it removes only itself.
        if (currentRemove.contains("location")) {
            List<String> location = Stream.of(LOCATION_REMOVE).collect(Collectors.toList());
            removeChoose(groupChooseValueList, location);
        }
    }

    /**
     * Each chosen level pulls in every level above it; the checks run top-down over the same set,
     * so a later check sees columns added by an earlier one.
     */
    private void addStorageInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        if (groupChooseValueList.contains("storageorgunit")) {
            List<String> storage = Stream.of(STORAGE_ORG_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, storage);
        }
        if (groupChooseValueList.contains("warehouse")) {
            List<String> warehouse = Stream.of(WAREHOUSE_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, warehouse);
        }
        if (groupChooseValueList.contains("location")) {
            List<String> location = Stream.of(LOCATION_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, location);
        }
    }

    private void addOwnerInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        // Either member of the owner pair brings in the other.
        if (groupChooseValueList.contains("owner") || groupChooseValueList.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, owner);
        }
    }

    private void removeOwnerInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        if (currentRemove.contains("owner") || currentRemove.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            removeChoose(groupChooseValueList, owner);
        }
    }

    /**
     * Adding to a set ignores columns already chosen, so repeated relations do no harm.
     */
    private void addChoose(Set<String> groupChooseValueList, List<String> waitAddColList) {
        if (waitAddColList == null || waitAddColList.isEmpty()) {
            return;
        }
        groupChooseValueList.addAll(waitAddColList);
    }

    private void removeChoose(Set<String> groupChooseValueList, List<String> waitDeleteColList) {
        if (waitDeleteColList.isEmpty()) {
            return;
        }
        groupChooseValueList.removeAll(waitDeleteColList);
    }

    /**
     * Only the first change row is read. A null old or new value yields no removals, so a first
     * selection made from empty is treated as adding only.
     */
    private List<String> removeInfo(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        String oldvalue = (String) data.getOldValue(); // 这里取得是旧值
        String newvalue = (String) data.getNewValue();
        if (oldvalue == null || newvalue == null) {
            return new ArrayList<>(1);
        }
        String[] oldValue = oldvalue.split(",");
        String[] newValue = newvalue.split(",");
        List<String> oldList = new ArrayList<>(Arrays.asList(oldValue));
        List<String> newList = new ArrayList<>(Arrays.asList(newValue));
        // Example: old "a,b,c", new "a,c"; newList keeps [a,c], and removing those from oldList
        // leaves [b]. Empty tokens present in both values cancel out the same way.
        newList.retainAll(oldList);
        oldList.removeAll(newList);
        return oldList;
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the posted value reaches the model, so cancelling here keeps the old
        // selection.
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // The allocation-standard combo is matched by control key; its check runs before the
        // multi-select check below.
        if (source instanceof ComboEdit && "esstandards".equals(((ComboEdit) source).getKey())) {
            // 取消分摊依据事件
            this.esStandardsPostBack(e);
        }
        // 以下仅处理多选下拉字段
        if (!(source instanceof MulComboEdit)) {
            return;
        }
        MulComboEdit comboEdit = (MulComboEdit) source;
        String key = comboEdit.getFieldKey();
        if ("dividebasiscols".equals(key)) {
            final String DIVIDE_BASIS_COL_KEY = "dividebasiscols";
            String oldvalue = (String) this.getModel().getValue(DIVIDE_BASIS_COL_KEY); // 这里取得是旧值
            String newvalue = (String) e.getValue();
            oldvalue = oldvalue == null ? "" : oldvalue;
            newvalue = newvalue == null ? "" : newvalue;
            String[] oldvalueArr = oldvalue.split(",");
            List<String> newvalueArr = Arrays.asList(newvalue.split(","));
            // The seed condition never holds, so the query returns rows only through the OR-ed
            // like conditions; with nothing unchecked it matches no divide-basis records.
            QFilter divFilter = new QFilter("1", "!=", 1);
            for (String oldDiv : oldvalueArr) {
                if (StringUtils.isNotEmpty(oldDiv) && (!newvalueArr.contains(oldDiv))) {
                    // Matching is by substring, so an unchecked column also matches any stored
                    // divide-basis text that merely contains its name.
                    divFilter.or("dividebasis", "like", "%" + oldDiv + "%");
                }
            }
            Set<String> divNames = new HashSet<>(16);
            // The try-with-resources block closes the DataSet after the names are collected.
            try (DataSet divDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_dividebasis",
                    "name", divFilter.toArray(), null)) {
                for (Row row : divDataSet) {
                    divNames.add(row.getString("name"));
                }
            }
            if (!divNames.isEmpty()) {
                // Cancelling the post-back and refreshing the control puts the display back to the
                // old selection; the message lists every divide-basis record that blocks the
                // change.
                e.setCancel(true);
                this.getView().updateView(DIVIDE_BASIS_COL_KEY);
                String msg = MessageFormat.format(ResManager.loadKDString("划分依据取消的勾选项在划分依据{0}中被使用，请先在划分依据列表删除后再取消勾选。",
                        "CalSettingPlugin_2", "fi-cal-formplugin"),
                        String.join(",", divNames));
                this.getView().showTipNotification(msg);
            }
        }
    }

    /**
     * 核算维度变更事件时调用，取消的勾选项仍被核算维度使用时报错
     *
     * @param e 属性变化事件
     */
    private void doCalDimensionChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // String.valueOf turns a null change value into text, so split and compare never receive
        // null here.
        String newDimension = String.valueOf(changeData.getNewValue());
        String oldDimension = String.valueOf(changeData.getOldValue());
        // Only old values longer than two characters are checked.
        if (StringUtils.isNotBlank(oldDimension) && oldDimension.length() > 2) {
            String[] oldDimensions = oldDimension.split(",");
            List<String> newDimensions = Arrays.asList(newDimension.split(","));
            // Same never-true seed as the divide-basis check, so only the unchecked dimensions
            // widen the filter.
            QFilter dimensionFilter = new QFilter("1", "!=", 1);
            for (String oldDim : oldDimensions) {
                if (!StringUtils.isBlank(oldDim) && (!newDimensions.contains(oldDim))) {
                    dimensionFilter.or("caldimension", "like", "%" + oldDim + "%");
                }
            }
            DynamicObjectCollection dimensionCol = QueryServiceHelper.query(
                    "kd.fi.cal.formplugin.setting.CalSettingPlugin", "cal_bd_caldimension", "caldimension",
                    new QFilter[]{dimensionFilter}, null);
            // Any matching dimension record aborts the change by throwing a business exception
            // carrying the message.
            if (dimensionCol.size() > 0) {
                throw new KDBizException(ResManager.loadKDString("核算维度取消的勾选项仍在使用，请先在核算维度列表删除后再取消勾选",
                        "CalSettingPlugin_1", "fi-cal-formplugin"));
            }
        }
    }

    /**
     * 得到成本余额表的字段列表
     *
     * @param list 排序集合
     * @return List<ComboItem> 字段列表
     */
    private List<ComboItem> getCalBalanceComBo(final List<String> list) {
        // The entity is chosen by the balance-model switch, so the option lists follow whichever
        // balance structure is active.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            // Only basedata and text fields can become options; numeric and other property types
            // are skipped.
            if (!((pro instanceof BasedataProp) || (pro instanceof TextProp))) {
                continue;
            }
            final String proName = pro.getName();
            // Internal keys, periods, currency, units, cost elements and similar structural fields
            // are excluded from the options.
            if ("material".equals(proName) || "calrange".equals(proName) || "caldimension".equals(proName)
                    || "costaccount".equals(proName) || "periodid".equals(proName) || "seqnum".equals(proName)
                    || "keycol".equals(proName) || "stocktype".equals(proName) || "currency".equals(proName)
                    || "baseunit".equals(proName) || "costelement".equals(proName) || "costsubelement".equals(proName)
                    || "accsys".equals(proName) || "calpolicy".equals(proName)) {
                continue;
            }
            ComboItem item = new ComboItem(pro.getDisplayName(), proName);
            items.add(item);
        }
        if (items.isEmpty()) {
            return items;
        }
        if (!list.isEmpty()) {
            // Listed names sort first in list order, and unlisted items compare equal to one
            // another. Because List.sort is stable, unlisted items keep their metadata order.
            // Example with [assist, lot]: [owner, lot, assist] becomes [assist, lot, owner].
            items.sort(new Comparator<ComboItem>() {
                @Override
                public int compare(ComboItem o1, ComboItem o2) {
                    String name1 = o1.getValue();
                    String name2 = o2.getValue();
                    if (-1 == list.indexOf(name2) && -1 < list.indexOf(name1)) {
                        return -1;
                    }
                    if (-1 == list.indexOf(name1) && -1 < list.indexOf(name2)) {
                        return 1;
                    }
                    if (list.indexOf(name1) < list.indexOf(name2)) {
                        return -1;
                    }
                    if (list.indexOf(name1) > list.indexOf(name2)) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        return items;
    }

    private List<ComboItem> getCostRecordComBo(List<String> list) {
        // Options combine header fields and fields of the "entry" child entity of the cost-record
        // entity.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            // Decimal and user fields are skipped first; of the rest, only basedata, text and
            // combo fields become options.
            if ((pro instanceof DecimalProp) || (pro instanceof UserProp)) {
                continue;
            }
            if ((pro instanceof BasedataProp) || (pro instanceof TextProp) || (pro instanceof ComboProp)) {
                final String proName = pro.getName();
                // 成本中心不允许勾选
                if ("costcenterorg".equals(proName)) {
                    continue;
                }
                ComboItem item = new ComboItem(pro.getDisplayName(), proName);
                items.add(item);
            }
        }
        EntityType entryentity = (EntityType) entitytype.getAllEntities().get("entry");
        for (IDataEntityProperty pro : entryentity.getProperties()) {
            // Entry fields follow the same type filter as the header, but without the cost-center
            // exclusion.
            if ((pro instanceof DecimalProp) || !(((pro instanceof BasedataProp) || (pro instanceof TextProp) || (pro
                    instanceof ComboProp)))) {
                continue;
            }
            final String proName = pro.getName();
            ComboItem item = new ComboItem(pro.getDisplayName(), proName);
            items.add(item);
        }
        if (items.isEmpty()) {
            return items;
        }
        return items;
    }

    /**
     * 初始化费用标准组合控件
     */
    protected void initExpenseStandard() {
        // Only decimal, long and integer fields of the cost detail are offered as allocation
        // standards.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (!((pro instanceof DecimalProp) || (pro instanceof LongProp) || (pro instanceof IntegerProp))) {
                continue;
            }
            LocaleString displayName = pro.getDisplayName();
            String name = pro.getName();
            // 排除无显示名的字段及内部ID字段
            if (null == displayName || "writeoffid".equals(name) || "bizbillentryid".equals(name) || "calentryid"
                    .equals(name)) {
                continue;
            }
            ComboItem item = new ComboItem(displayName, pro.getName());
            items.add(item);
        }
        // With no candidate fields the control keeps its existing option list.
        if (items.isEmpty()) {
            return;
        }
        ComboEdit co = (ComboEdit) this.getView().getControl("esstandards");
        co.setComboItems(items);
    }

    /**
     * 分摊依据改变回填事件：防止取消自动分摊依据源头的勾选事件发生
     *
     * @param e 字段回传事件
     */
    private void esStandardsPostBack(BeforeFieldPostBackEvent e) {
        // The new comma-separated selection is compared with the current automatic allocation
        // standard before it reaches the model.
        String newDimension = (String) e.getValue();
        List<String> newEsstandardList = Arrays.asList(newDimension.split(","));
        String autoEsStandard = (String) this.getModel().getValue("autoesstandard");
        // 取消自动分摊的分摊依据
        // 如果改变后的值不包含自动分摊的依据则取消
        if (!StringUtils.isEmpty(autoEsStandard)) {
            // Example: autoesstandard is "qty" and the new selection lacks "qty", so the post-back
            // is cancelled and the display restored to the old selection.
            if (!newEsstandardList.contains(autoEsStandard)) {
                e.setCancel(true);
                this.getView().updateView("esstandards");
                // 取消勾选的分摊依据显示名
                String loserStr =
                        ((IDataEntityProperty) EntityMetadataCache.getDataEntityType("cal_costdetail").getProperties()
                                .get(autoEsStandard)).getDisplayName().getLocaleValue();
                String content = String.format(
                        ResManager.loadKDString("分摊标准取消的勾选项在自动暂估分摊标准中被使用，请先取消自动暂估分摊标准：%1$s",
                                "CalCostEstimateSettingPlugin_3", "fi-cal-formplugin"), loserStr);
                this.getView().showTipNotification(content);
            }
        }

    }

    /**
     * 初始化自动分摊标准值
     */
    private void initAutoEsStandard() {
        // Forms without this control skip the rebuild.
        ComboEdit co = (ComboEdit) this.getView().getControl("autoesstandard");
        if (null == co) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        //只有已勾选的分摊标准才会刷新到自动暂估分摊列表中
        String esStandards = (String) this.getModel().getValue("esStandards");
        // A null selection leaves the item list empty, so the control's options are cleared.
        if (null != esStandards) {
            String[] esStandardArr = esStandards.split(",");
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_costdetail").getProperties();
            for (String esStandard : esStandardArr) {
                // Empty tokens and names that are not cost-detail fields are skipped, so only
                // fields that actually exist become options.
                if (!esStandard.isEmpty() && properties.containsKey(esStandard)) {
                    ComboItem item = new ComboItem(properties.get(esStandard).getDisplayName(), esStandard);
                    items.add(item);
                }
            }
        }
        // The option list is replaced on every call, including with an empty list, which keeps it
        // in step with the current allocation standards.
        co.setComboItems(items);
    }
}
