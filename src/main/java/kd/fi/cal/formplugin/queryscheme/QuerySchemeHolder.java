/*
 * Stores, lists, applies and deletes the current user's saved query schemes for one filter form. A
 * scheme is the form's data entity serialized to JSON, together with the selected rows of each
 * entry grid: toJson writes that JSON and toDynamicObject with selectEntryRows reads it back.
 * saveScheme builds a new or reloaded scheme record, checks for a duplicate name under a
 * distributed lock, saves it, and then creates or renames its linked record in
 * cal_query_scheme_autoop. The view's page cache holds the shared state: a run-once flag, the
 * snapshot of the form taken by setDefaultScheme (which resetScheme restores later), and the
 * add-scheme marker. setDefaultScheme must run before resetScheme or addScheme can restore
 * anything.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *  查询方案持有者
 *
 */
public class QuerySchemeHolder {

    /**
     * Entity code of the stored scheme records; every scheme query, load, save and delete below
     * uses it.
     */
    private static final String SCHEME_ENTITY = "cal_query_scheme";//查询方案单据编码

    //form
    private final String formId;//表单id
    /**
     * Every model read and write, control lookup and page-cache access goes through this view.
     */
    private IFormView view;//视图
    /**
     * Set to true by addScheme and resetScheme and never set to false in this class. While it is
     * true, the field-level setDbValue2FomValue writes each field's default value in place of the
     * stored one.
     */
    private boolean isAddScheme = false;//是否新增方案
    /**
     * Page-cache key that is checked only for presence. It is put by addScheme and removed by
     * saveScheme and setScheme(Long). While it is present, saveScheme creates a new record.
     */
    private static final String IS_ADD_SCHEME_CACHE_KEY = "isAddSchemeCacheKey";//新增缓存Key

    //scheme
    private String schemeEntryKey = "scheme_entry";//查询方案分录key
    /**
     * Keys of the fields in the scheme list entry. The setters below can override them, so they
     * must match the host form before any public method runs.
     */
    private String schemeIdField_entry = "schemeid_entry";//查询方案id字段
    private String schemeNameField_entry = "schemename_entry";//查询方案名称字段
    private String schemeIsdefaultField_entry = "isdefaultscheme_entry";//是否默认字段
    /**
     * Key of the "default" checkbox in the scheme settings area. buildSchemeDyc skips copying
     * isdefault when this key is empty.
     */
    private String isDefaultField_set = "isdefault_set";//查询方案设置中是否默认字段key
    private String schemeNameField_set = "schemename_set";//查询方案名称字段key
    /**
     * Key of the control refreshed after stored values are written back to the form.
     */
    private String filter_split = "filtersplit";//查询条件key

    /**
     * Entity keys excluded when values are restored. setDbValue2FomValue adds formId and
     * schemeEntryKey on every call, and the set removes duplicates.
     */
    private Set<String> removeEntities = new HashSet<>(16);//过滤实体集合，初始化方案时,默认的分录

    /**
     * Page-cache key of the form snapshot taken by setDefaultScheme and read by resetScheme.
     */
    private static final String INIT_SCHEMESTR_CACHE = "initschemestr";//初始化方案 json 缓存key
    /**
     * Key under which the serialized entity string is stored in the scheme JSON map.
     */
    private static final String CUST_FILTERS = "custfilters";//实体存储 json key
    /**
     * Key under which the scheme JSON map stores a map from entry key to selected row indices.
     */
    private static final String CUST_SELECTROWS = "custselectrows";//获取实体选择行 json key



    /**
     * formId is the extend name of the form's data entity type. It scopes the scheme queries and
     * the lock key, and it serves as the metadata key in toJson and toDynamicObject, so the model
     * must already hold its data entity.
     */
    public QuerySchemeHolder(IFormView view) {
        this.view = view;
        DynamicObject dataEntityDyc = this.view.getModel().getDataEntity(true);
        this.formId = dataEntityDyc.getDataEntityType().getExtendName();
    }

    /**
     * 加载查询方案list
     */
    public void initSchemesList() {

        // Rows come back with the default scheme first, then the most recently modified.
        DynamicObjectCollection schemeDycs = getSchemeDycsByUser();//查询当前方案下当前用户 所有查询方案

        // When the user has no schemes, the method returns before deleteEntryData, so any rows
        // already in the grid stay.
        if (schemeDycs.isEmpty()) {
            return;
        }

        // Columns are declared in the same order as the Object[] values added for each row.
        TableValueSetter vs = new TableValueSetter();
        vs.addField(schemeIdField_entry);
        vs.addField(schemeNameField_entry);
        vs.addField(schemeIsdefaultField_entry);

        for (DynamicObject item : schemeDycs) {
            Object schemeId = item.getLong("id");
            Object schemeName = item.getString("name");
            Object isdefaultScheme = item.getString("isdefault");
            vs.addRow(new Object[]{schemeId, schemeName, isdefaultScheme});
        }

        // The clear and the batch creation run between beginInit and endInit, so the rows are
        // loaded as one bulk initialisation.
        view.getModel().beginInit();
        view.getModel().deleteEntryData(schemeEntryKey);//清除查询方案分录

        int rowCount = vs.getCount();

        // The check on the row count guards batch creation. Here schemeDycs is non-empty, so the
        // count is at least 1.
        if (rowCount != 0) {
            ((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow(schemeEntryKey, vs);
        }

        view.getModel().endInit();

        // Refreshes only the scheme grid in the client.
        view.updateView(schemeEntryKey);

    }

    /**
     * 默认方案
     */
    public void setDefaultScheme() {

        // The "isinit" key is checked only for presence, so the block below runs once per page.
        String isInit = view.getPageCache().get("isinit");//判断是否初始化

        int entryRowCount = view.getModel().getEntryRowCount(schemeEntryKey);//查询方案分录行数

        // Needs at least one scheme row. With none, no snapshot is cached, and a later resetScheme
        // restores a blank entity.
        if (isInit == null && entryRowCount >= 1) {

            EntryGrid entryGrid = (EntryGrid) view.getControl(schemeEntryKey);

            //默认选中默认方案
            entryGrid.selectRows(0);
            // Marks the page as initialised so later calls skip this block.
            view.getPageCache().put("isinit", "");

            // The snapshot is taken after row 0 is selected, and resetScheme and addScheme later
            // restore it.
            DynamicObject formDataEntityDyc = view.getModel().getDataEntity(true);
            //把当前过滤条件放入缓存,当前初始主界面实体数所缓存
            String schemeStr = toJson(formDataEntityDyc);
            // Caches the snapshot JSON for resetScheme.
            view.getPageCache().put(INIT_SCHEMESTR_CACHE, schemeStr);
        }


    }

    /**
     * 保存查询方案
     *
     * @return
     */
    public DynamicObject saveScheme() {

        // Source of the values in the settings area and of the scheme grid rows read further down.
        DynamicObject formDataEntityDyc = view.getModel().getDataEntity(true);//过滤form分录值

        // The current row gives both the id of the scheme being edited and its displayed name.
        int currentRow = view.getModel().getEntryCurrentRowIndex(schemeEntryKey);
        Object selSchemeId = view.getModel().getValue(schemeIdField_entry, currentRow);//选中分录方案id

        // Saves as new when no row or id is selected, when the id is 0, or when addScheme left its
        // marker in the page cache.
        boolean isNew = selSchemeId == null || selSchemeId.equals(0L) || view.getPageCache().get(IS_ADD_SCHEME_CACHE_KEY) != null;

        String setSchemeName = formDataEntityDyc.getString(schemeNameField_set);
        Object entrySchemeName = view.getModel().getValue(schemeNameField_entry, currentRow);


        // A renamed scheme is saved as a copy. For example, with row "A" selected and "B" typed in
        // the name field, a new record "B" is created and "A" is kept.
        if (!setSchemeName.equals(entrySchemeName)) {
            //新建,如果查询方案名称与选中方案名称不一致
            isNew = true;
        }

        // Loads the selected record for an update, or creates a fresh one with a pre-generated id.
        DynamicObject schemeDyc = buildSchemeDyc(selSchemeId, isNew);//重新存或新建

        //分布式锁：key = 界面编码 + 方案名字
        String lockKey = formId + schemeDyc.getString("name");

        //防止新增两个同名的方案，排除当前方案id
        try (
                DLock lock = DLock.create(lockKey, "fi-cal-QuerySchemeHolder")
        ) {
            // The lock is keyed by form plus name, so two saves of the same name on the same form
            // run the duplicate check and the save one at a time. try-with-resources releases it.
            lock.lock();
            //新增 查询同名方案情况
            this.checkHasSameNameScheme(schemeDyc);
            //保存
            invokeSaveScheme(new DynamicObject[]{schemeDyc});
        }

        // Only when this scheme is marked default are the other default rows and records cleared.
        if (schemeDyc.getBoolean("isdefault")) {
            //设默认是否清空其他默认方案
            setOtherSchemeNotDefault(schemeDyc.getPkValue());
        }

        // Position where the saved scheme's row will be written.
        int index;

        // An update removes the old row, and the scheme is re-inserted at the fixed position
        // below.
        if (!isNew) {
            //先删除该行再插入新行
            view.getModel().deleteEntryRow(schemeEntryKey, currentRow);
        }

        //插入的行固定在默认方案的下面
        DynamicObjectCollection formSchemeDycs = formDataEntityDyc.getDynamicObjectCollection(schemeEntryKey);
        // Choice of index: an empty grid appends a row. When row 0 is flagged default, the new row
        // goes at 1, otherwise at 0. For example, [D(default), X] plus a new Y gives [D, Y, X].
        if (formSchemeDycs.isEmpty()) {
            index = view.getModel().createNewEntryRow(schemeEntryKey);
        } else {
            // Reads the flag from the form entity's own collection, which reflects the deletion
            // above.
            if (formSchemeDycs.get(0).getBoolean(schemeIsdefaultField_entry)) {
                index = 1;
            } else {
                index = 0;
            }
            view.getModel().insertEntryRow(schemeEntryKey, index);
        }

        // 赋值
        view.getModel().setValue(schemeNameField_entry, schemeDyc.get("name"), index);
        view.getModel().setValue(schemeIsdefaultField_entry, schemeDyc.get("isdefault"), index);
        view.getModel().setValue(schemeIdField_entry, schemeDyc.getPkValue(), index);

        //选中新增的查询方案
        EntryGrid entryGrid = (EntryGrid) view.getControl(schemeEntryKey);
        // Selects the saved row, then drops the add marker so the next save updates it.
        entryGrid.selectRows(index);
        view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);

        //清除当前视图状态
        view.getModel().setDataChanged(false);
        return schemeDyc;
    }

    /**
     * 校验是否已经有相同名称方案
     *
     * @param schemeDyc
     */
    private void checkHasSameNameScheme(DynamicObject schemeDyc) {

        // The duplicate check covers the whole form, not just the creator. That matches the
        // message saying the name may be used by another user.
        QFilter formIdFilter = new QFilter("formid", QCP.equals, formId);
        QFilter nameFilter = new QFilter("name", QCP.equals, schemeDyc.getString("name"));
        // Excludes this record's own id, so an update that keeps its name passes. The id is always
        // set, because createSchemeDyc assigns it before saving.
        QFilter idFilter = new QFilter("id", QCP.not_equals, schemeDyc.getPkValue());

        boolean isHasSameNameScheme = QueryServiceHelper.exists(SCHEME_ENTITY, new QFilter[]{formIdFilter, nameFilter, idFilter});

        if (isHasSameNameScheme) {
            // The %1$s placeholder receives the scheme name through String.format.
            String msg = ResManager.loadKDString("保存方案失败，%1$s: “名称” 重复或已被其他用户使用。", "QuerySchemeHolder_3", "fi-cal-formplugin");
            msg = String.format(msg, schemeDyc.getString("name"));
            throw new KDBizException(msg);
        }

    }

    /**
     * 保存查询方案
     * 关联自动化查询方案
     *
     * @param schemeDycs
     */
    private void invokeSaveScheme(DynamicObject[] schemeDycs) {

        // Passes the "ishasright" variable to the save operation. What it changes is decided by
        // that operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");//标记已有权限
        OperationResult result = OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, schemeDycs, option);

        // Joins every error or validation message, one per line.
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("保存方案失败：", "QuerySchemeHolder_1", "fi-cal-formplugin"));
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }

            // When the failed result carries no individual messages, falls back to its overall
            // message.
            if (errors.isEmpty()) {
                msg.append(result.getMessage()).append('\n');
            }

            throw new KDBizException(msg.toString());
        }

        //同步创建/更新关联的自动化查询方案
        this.syncSchemeAutoOp(schemeDycs);
    }

    /**
     * 自动化方案关联查询方案 创建/更新
     *
     * @param schemeDycs
     */
    private void syncSchemeAutoOp(DynamicObject[] schemeDycs) {

        // Keyed by primary key. Ids are generated before saving, so new schemes have keys here
        // too.
        Map<Object, DynamicObject> schemeIdDycMap = new HashMap<>(16);
        for (DynamicObject schemeDyc : schemeDycs) {
            schemeIdDycMap.put(schemeDyc.getPkValue(), schemeDyc);
        }

        //查询当前方案autoOpEntity 是否已经关联上自动化方案
        Set<Object> hasAutoIds = new HashSet<>(16);
        // Finds which of these schemes already have a linked automation record.
        QFilter schemeIdsf = new QFilter("queryscheme", QCP.in, schemeIdDycMap.keySet());
        try (DataSet schemeAutoDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_query_scheme_autoop",
                "queryscheme",
                new QFilter[]{schemeIdsf},
                null)) {
            for (Row row : schemeAutoDs) {
                hasAutoIds.add(row.get("queryscheme"));
            }
        }

        //更新自动化方案名字
        this.updateAutoSchemeInfo(schemeIdDycMap, hasAutoIds);

        //为未关联的查询方案创建自动化方案
        List<DynamicObject> newSchemeAutoDycs = new ArrayList<>(16);
        // Metadata used to create the new link records.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_query_scheme_autoop");

        // Creates one link per scheme that has none, with number and name both set to the scheme
        // name.
        for (DynamicObject schemeDyc : schemeIdDycMap.values()) {
            if (hasAutoIds.contains(schemeDyc.getPkValue())) {
                continue;
            }
            DynamicObject newSchemeAutoDyc = new DynamicObject(entityType);
            newSchemeAutoDyc.set("queryscheme", schemeDyc.getPkValue());
            newSchemeAutoDyc.set("number", schemeDyc.getString("name"));//编码同名称
            newSchemeAutoDyc.set("name", schemeDyc.getString("name"));
            newSchemeAutoDycs.add(newSchemeAutoDyc);
        }

        // Saves only when at least one new link was built.
        if (newSchemeAutoDycs.size() > 0) {
            SaveServiceHelper.save(newSchemeAutoDycs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 方案动态实体
     *
     * @param selSchemeId 选中的方案id
     * @param isNew       false-修改 或 true-新建
     * @return 方案动态实体
     */
    private DynamicObject buildSchemeDyc(Object selSchemeId, boolean isNew) {

        // The scheme name comes from the settings field, not from the grid row.
        DynamicObject formDataEntityDyc = view.getModel().getDataEntity(true);
        String name = formDataEntityDyc.getString(schemeNameField_set);

        DynamicObject schemeDyc;

        if (isNew) {
            schemeDyc = createSchemeDyc(name);
        } else {
            // For an update the record is reloaded. If it no longer exists, a new one is created
            // with the same name.
            DynamicObject[] schemeDycs = BusinessDataServiceHelper.load(new Object[]{selSchemeId}, EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
            if (schemeDycs.length > 0) {
                schemeDyc = schemeDycs[0];
            } else {
                schemeDyc = createSchemeDyc(name);
            }
        }

        // Serializes the current form values and grid selections for schemestr_tag.
        String schemeStr = toJson(formDataEntityDyc);

        schemeDyc.set("name", name);
        schemeDyc.set("formid", formId);
        // The organisation and modifier are taken from the current request on every save.
        schemeDyc.set("org", RequestContext.get().getOrgId());
        schemeDyc.set("modifier", RequestContext.get().getCurrUserId());

        // Only records loaded from the database get a new modifytime. New ones already received it
        // in createSchemeDyc.
        if (schemeDyc.getDataEntityState().getFromDatabase()) {
            schemeDyc.set("modifytime", new Date());
        }

        schemeDyc.set("schemestr_tag", schemeStr);

        // An empty settings key leaves isdefault as it was loaded, or unset on a new record.
        if (!isDefaultField_set.isEmpty()) {
            schemeDyc.set("isdefault", formDataEntityDyc.getBoolean(isDefaultField_set));
        }

        return schemeDyc;
    }

    /**
     * 删除查询方案
     */
    public void deleteScheme() {

        // Uses the grid's selection, not the model's current row, and acts only on the first
        // selected row.
        EntryGrid entryGrid = (EntryGrid) view.getControl(schemeEntryKey);

        int[] selectRows = entryGrid.getSelectRows();//选中分录行

        // Does nothing when no row is selected.
        if (selectRows.length < 1) {
            return;
        }

        int currentRow = selectRows[0];

        // The stored id is cast to Long and used for both deletes below.
        Long schemeId = (Long) view.getModel().getValue(schemeIdField_entry, currentRow);
        //删除查询方案分录
        view.getModel().deleteEntryRow(schemeEntryKey, currentRow);
        //删除该页面查询方案
        DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
        //删除查询方案中自动化方案
        DeleteServiceHelper.delete("cal_query_scheme_autoop",
                new QFilter[]{new QFilter("queryscheme", QCP.equals, schemeId)});

    }

    /**
     * 添加查询方案
     */
    public void addScheme() {
        // With the flag set, the restore below writes default values into the filter fields.
        isAddScheme = true;
        EntryGrid entryGrid = (EntryGrid) view.getControl(schemeEntryKey);
        //清除查询方案分录,选择-1
        entryGrid.selectRows(-1);
        this.resetScheme();
        // The marker makes the next saveScheme create a new record even when a row becomes
        // current.
        view.getPageCache().put(IS_ADD_SCHEME_CACHE_KEY, "");//是否新增方案
    }

    /**
     * 重置查询方案
     */
    public void resetScheme() {
        // Also sets the add flag, so the restored filter fields receive their defaults.
        isAddScheme = true;
        // Missing snapshot JSON makes toDynamicObject return an empty entity.
        String filterSchemeStr = view.getPageCache().get(INIT_SCHEMESTR_CACHE);
        DynamicObject dbFormDataDyc = toDynamicObject(filterSchemeStr);

        //数据库中动态实体 赋予 页面视图
        setDbValue2FomValue(dbFormDataDyc);
        //更新查询方案界面
        view.updateView(filter_split);
    }

    /**
     * Builds an unsaved record with fixed status and enable values. The id is generated from the
     * entity alias up front, so the lock, the duplicate check and syncSchemeAutoOp can use the key
     * before the save.
     */
    private DynamicObject createSchemeDyc(String name) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
        DynamicObject schemeDyc = new DynamicObject(dataEntityType);
        Date now = new Date();
        schemeDyc.set("number", name);
        schemeDyc.set("creator", RequestContext.get().getCurrUserId());
        schemeDyc.set("createtime", now);
        schemeDyc.set("modifytime", now);
        schemeDyc.set("status", "C");
        schemeDyc.set("enable", "1");
        schemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
        return schemeDyc;
    }

    /**
     * 设置其他为不默认方案
     *
     * @param selSchemeId
     */
    private void setOtherSchemeNotDefault(Object selSchemeId) {

        // Walks every grid row and collects default rows other than the chosen scheme.
        int entryRowCount = view.getModel().getEntryRowCount(schemeEntryKey);

        Set<Object> schemeIds = new HashSet<>(entryRowCount);//获取方案id

        for (int i = 0; i < entryRowCount; i++) {
            Object schemeId = view.getModel().getValue(schemeIdField_entry, i);//方案id
            if ((boolean) view.getModel().getValue(schemeIsdefaultField_entry, i) && !schemeId.equals(selSchemeId)) {
                //找到除当前方案之外的默认方案，设为不默认方案
                schemeIds.add(schemeId);
                // Updates the grid cell and refreshes it so the client shows the cleared flag.
                view.getModel().setValue(schemeIsdefaultField_entry, false, i);
                view.updateView(schemeIsdefaultField_entry, i);
            }
        }

        // Loads the matching records, clears isdefault on each and saves them all in one call.
        DynamicObject[] ohterSchemeDycs = BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));

        for (DynamicObject ohterSchemeDyc : ohterSchemeDycs) {
            ohterSchemeDyc.set("isdefault", false);
        }

        //保存
        SaveServiceHelper.save(ohterSchemeDycs);

    }

    /**
     * 获取方案
     *
     * @param schemeId
     */
    public DynamicObject getScheme(Long schemeId) {
        // Returns null when the id matches nothing. Otherwise returns a plain query row with id,
        // name, isdefault and schemestr_tag.
        DynamicObject schemeDyc = null;
        QFilter idf = new QFilter("id", QCP.equals, schemeId);
        DynamicObjectCollection schemeDycs = QueryServiceHelper.query(this.getClass().getName(), SCHEME_ENTITY, "id,name,isdefault,schemestr_tag", idf.toArray(), null);
        if (schemeDycs.size() > 0) {
            schemeDyc = schemeDycs.get(0);
        }
        return schemeDyc;
    }

    /**
     * 获取当前用户查询方案
     *
     * @return
     */
    private DynamicObjectCollection getSchemeDycsByUser() {
        // Limited to this form and to schemes created by the current user.
        QFilter formIdf = new QFilter("formid", QCP.equals, formId);
        QFilter curUserf = new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId());
        List<QFilter> filters = new ArrayList(16);
        filters.add(formIdf);
        filters.add(curUserf);
        // Sorting by isdefault desc puts the default scheme at row 0, which setDefaultScheme
        // relies on.
        DynamicObjectCollection schemeDycs = QueryServiceHelper.query(
                this.getClass().getName(), SCHEME_ENTITY, "id,name,isdefault,schemestr"
                , filters.toArray(new QFilter[0])
                , "isdefault desc,modifytime desc");
        return schemeDycs;
    }

    /**
     * 设置过滤面板 方案
     *
     * @param row 选中分录行
     */
    public void setScheme(int row) {
        // After applying the scheme, clears the dirty flag so loading does not count as an edit.
        Long schemeId = (Long) view.getModel().getValue(schemeIdField_entry, row);
        setScheme(schemeId);
        view.getModel().setDataChanged(false);
    }

    /**
     * 设置过滤面板 方案
     *
     * @param schemeId 方案id
     */
    public void setScheme(Long schemeId) {

        // A null or 0 id, for example from an unsaved row, is ignored.
        if (schemeId == null || schemeId.equals(0L)) {
            return;
        }

        DynamicObject schemeDyc = getScheme(schemeId);

        // A scheme deleted elsewhere is ignored without error.
        if (schemeDyc == null) {
            return;
        }

        // The JSON holds both the entity string and the grid selections.
        String filterSchemeStr = schemeDyc.getString("schemestr_tag");

        //字符串转换动态实体
        DynamicObject dbFormDataDyc = toDynamicObject(filterSchemeStr);
        //数据库中动态实体 赋予 页面视图
        setDbValue2FomValue(dbFormDataDyc);

        //更新查询方案界面
        view.updateView(filter_split);

        // Copies the name and default flag into the settings area so a later save targets this
        // scheme.
        view.getModel().setValue(schemeNameField_set, schemeDyc.get("name"));
        view.getModel().setValue(isDefaultField_set, schemeDyc.get("isdefault"));

        // Drops the add marker so saving now updates this scheme.
        view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);

        // Restores the row selections recorded in the JSON.
        selectEntryRows(filterSchemeStr);
    }

    /**
     * 获取当前选中方案id
     *
     * @return
     */
    public Long getCurSchemeId() {
        // Reads the id from the grid's current row.
        int currentRow = view.getModel().getEntryCurrentRowIndex(schemeEntryKey);
        Object curSchemeId = view.getModel().getValue(this.schemeIdField_entry, currentRow);
        // A missing id becomes 0L, which setScheme treats as "no scheme".
        if (curSchemeId == null) {
            curSchemeId = 0L;
        }
        return (Long) curSchemeId;
    }

    /**
     * 数据库中动态实体 赋予 页面视图
     *
     * @param dbFormDataDyc 动态实体
     */

    private void setDbValue2FomValue(DynamicObject dbFormDataDyc) {

        // Header fields are written first, through the root container at index 0, before the model
        // enters init mode.
        MainEntityType newFormDataEntityType = (MainEntityType) view.getModel().getDataEntityType();//form 视图实体
        FormRoot rootControl = (FormRoot) view.getRootControl();
        setDbValue2FomValue(rootControl, dbFormDataDyc, newFormDataEntityType, 0);

        view.getModel().beginInit();

        //遍历实体
        Map<String, EntityType> allEntities = newFormDataEntityType.getAllEntities();
        // Keeps the main entity and the scheme list out of the entry restore, so loading a scheme
        // never rewrites the scheme list.
        removeEntities.add(formId);//过滤主实体
        removeEntities.add(schemeEntryKey);//过滤方案分录

        for (Map.Entry<String, EntityType> item : allEntities.entrySet()) {

            // Caller-excluded entries keep their current rows.
            if (removeEntities.contains(item.getKey())) {
                //跳过排除的实体
                continue;
            }

            DynamicObjectCollection dbEntryDycs = dbFormDataDyc.getDynamicObjectCollection(item.getKey());//动态实体分录

            // Every entry not excluded is cleared. An entry with no saved rows is left empty.
            view.getModel().deleteEntryData(item.getKey());//删除实体分录数据

            if (dbEntryDycs.isEmpty()) {
                continue;
            }

            // Recreates as many rows as were saved, then fills them row by row through that
            // entry's own container.
            view.getModel().batchCreateNewEntryRow(item.getKey(), dbEntryDycs.size());//批量创建行

            for (int i = 0; i < dbEntryDycs.size(); i++) {
                //控件过滤设置
                setDbValue2FomValue((Container) view.getControl(item.getKey()), dbEntryDycs.get(i), (DynamicObjectType) item.getValue(), i);
            }

        }

        view.getModel().endInit();
    }


    /**
     * 控件过滤设置值
     *
     * @param container              控件对象
     * @param dbFormDataDyc          动态数据类型对象
     * @param newFormDataEntityType  动态数据类型对应元数据
     * @param index                  非单据体的可为0，单据体的为指定行号
     */
    private void setDbValue2FomValue(Container container, DynamicObject dbFormDataDyc, DynamicObjectType newFormDataEntityType, int index) {

        // Only keys bound to filter controls inside this container are written.
        Set<String> keySet = new HashSet<>(16);//过滤控件 去掉不属于过滤的字段  新增时需设置默认值

        initFilterFieldKeySet(keySet, container);

        DataEntityPropertyCollection dbProps = dbFormDataDyc.getDynamicObjectType().getProperties();
        for (IDataEntityProperty formProps : newFormDataEntityType.getProperties()) {

            // A property is written only if the form type has it, the stored object has it and a
            // filter control uses it. For example, a field with no control in the container is
            // skipped.
            if (keySet.contains(formProps.getName()) && dbProps.containsKey(formProps.getName())) {//控件是过滤条件
                //数据库没有这个字段不赋值
                Object val = dbFormDataDyc.get(formProps.getName());
                // In add or reset mode, a FieldProp takes its default value in place of the stored
                // one.
                if (isAddScheme && (formProps instanceof FieldProp)) {
                    val = ((FieldProp) formProps).getDefValue();
                }
                view.getModel().setValue(formProps.getName(), val, index);
            }

        }

    }


    /**
     * 动态实体转换json 字符串
     *
     * @param filterObj 动态对象
     * @return json 字符串 并存储选中分录行
     */
    private String toJson(DynamicObject filterObj) {

        // The clone is created lazily, once, on the first excluded key that is an entry.
        DynamicObject copyFilterObj = null;

        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(formId).getAllEntities();

        for (String removeEntity : removeEntities) {
            //在副本中清空排除的分录
            if (allEntities.get(removeEntity) instanceof EntryType) {
                if (copyFilterObj == null) {
                    copyFilterObj = (DynamicObject) OrmUtils.clone(filterObj, filterObj.getDataEntityType(), true, true);
                }
                copyFilterObj.getDynamicObjectCollection(removeEntity).clear();
            }
        }

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(filterObj.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Locale values are written in full, and with onlyDbProperty false the serializer also
        // includes properties that are not stored in the database.
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        String filterStr = jser.serializeToString(filterObj, null);


        // The result has the shape {custfilters: entity JSON string, custselectrows: {entryKey:
        // int[]}}.
        Map<String, Object> param = new HashMap<>(16);//过滤条件map
        param.put(CUST_FILTERS, filterStr);


        Map<String, EntityType> entityEntitypeMap = EntityMetadataCache.getDataEntityType((filterObj.getDataEntityType().getName())).getAllEntities();

        Map<String, int[]> entrySelRowsMap = new HashMap<>(16);//分录选中行map

        // Records the selected row indices of every entry grid except the scheme list, so
        // selectEntryRows can restore them.
        for (Map.Entry<String, EntityType> entityTypeEntry : entityEntitypeMap.entrySet()) {
            //记录除方案分录外各分录的选中行
            if (entityTypeEntry.getValue() instanceof EntryType && !schemeEntryKey.equals(entityTypeEntry.getKey())) {
                int[] selectRows = ((EntryGrid) view.getControl(entityTypeEntry.getKey())).getSelectRows();

                entrySelRowsMap.put(entityTypeEntry.getKey(), selectRows);
            }
        }

        param.put(CUST_SELECTROWS, entrySelRowsMap);

        // Serializes the whole map into one string for storage.
        return SerializationUtils.toJsonString(param);

    }

    /**
     * json字符串转换动态类型
     *
     * @param schemeJson json字符串
     * @return 动态类型
     */
    private DynamicObject toDynamicObject(String schemeJson) {
        // The form's entity type acts as both the fallback blank entity and the deserialization
        // target.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);//动态实体

        // An empty or null string yields a blank entity, so callers always receive an object.
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(type);
        }

        Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeJson, HashMap.class);

        String custfilters = (String) filterMap.get(CUST_FILTERS);

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);

        DcJsonSerializer jser = new DcJsonSerializer(binder);

        // Only the custfilters part is turned back into an entity. The selections are read by
        // selectEntryRows.
        DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
        // Loads the referenced data into the deserialized entity.
        BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, type);//加载引用数据

        return fromDataDyc;
    }


    /**
     * 获取所有过滤的key
     *
     * @param keySet
     * @param container
     */
    private void initFilterFieldKeySet(Set<String> keySet, Container container) {
        // Walks the container tree recursively and collects the field keys of edit controls.
        for (Control control : container.getItems()) {
            // A date range contributes its start and end field keys. The continue skips the
            // FieldEdit branch for it.
            if (control instanceof DateRangeEdit) {
                DateRangeEdit rangeEdit = (DateRangeEdit) control;
                keySet.add(rangeEdit.getStartDateFieldKey());
                keySet.add(rangeEdit.getEndDateFieldKey());
                continue;
            }
            if (control instanceof FieldEdit) {
                keySet.add(control.getKey());
                continue;
            }
            // Nested containers are searched so grouped fields are found too.
            if (control instanceof Container) {
                initFilterFieldKeySet(keySet, (Container) control);
            }
        }
    }


    /**
     * The field-key setters must run before any scheme method, because those methods read the keys
     * directly.
     */
    public void setIsDefaultField_set(String isDefaultField_set) {
        this.isDefaultField_set = isDefaultField_set;
    }


    public void setSchemeNameField_set(String schemeNameField_set) {
        this.schemeNameField_set = schemeNameField_set;
    }


    public void setSchemeEntryKey(String schemeEntryKey) {
        this.schemeEntryKey = schemeEntryKey;
    }


    public void setSchemeIdField_entry(String schemeId) {
        this.schemeIdField_entry = schemeId;
    }


    public void setSchemeNameField_entry(String schemeNameField_entry) {
        this.schemeNameField_entry = schemeNameField_entry;
    }


    public void setSchemeIsdefaultField_entry(String schemeIsdefaultField_entry) {
        this.schemeIsdefaultField_entry = schemeIsdefaultField_entry;
    }


    /**
     * Removing formId or schemeEntryKey has no lasting effect, because setDbValue2FomValue adds
     * both again on every call.
     */
    public void removeEntities(Collection<String> entities) {
        this.removeEntities.removeAll(entities);
    }


    public void removeEntities(String entity) {
        this.removeEntities.remove(entity);
    }


    /**
     * Keys added here are skipped on restore, and their entries are cleared in the copy made by
     * toJson.
     */
    public void addRemoveEntities(List<String> entitys) {
        this.removeEntities.addAll(entitys);
    }


    /**
     * Changes which control is refreshed after values are restored.
     */
    public void setFilter_split(String filter_split) {
        this.filter_split = filter_split;
    }


    private void selectEntryRows(String filterSchemeStr) {
        // After the JSON round trip, the int[] selections come back as lists of integers.
        Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(filterSchemeStr, HashMap.class);
        Map<String, List<Integer>> entrySelRowsMap = (Map<String, List<Integer>>) filterMap.get(CUST_SELECTROWS);
        // JSON without custselectrows restores no selections.
        if (entrySelRowsMap != null) {
            for (Map.Entry<String, List<Integer>> entrySelRowsEntry : entrySelRowsMap.entrySet()) {
                Control entryGrid = view.getControl(entrySelRowsEntry.getKey());
                // Keys whose control is missing or is not an entry grid are skipped, and so are
                // empty selections.
                if (entryGrid instanceof EntryGrid) {
                    List<Integer> selectRowIndexs = entrySelRowsEntry.getValue();
                    if (selectRowIndexs.isEmpty()) {
                        continue;
                    }
                    int[] selectRowIndexArrays = new int[selectRowIndexs.size()];
                    for (int i = 0; i < selectRowIndexs.size(); i++) {
                        selectRowIndexArrays[i] = selectRowIndexs.get(i);
                    }
                    ((EntryGrid) entryGrid).selectRows(selectRowIndexArrays, 0);
                }
            }
        }
    }

    /**
     * 更新自动化方案名字
     *
     * @param schemeIdDycMap scheme动态实体集合
     * @param hasAutoIds     已关联自动化方案主键
     */
    private void updateAutoSchemeInfo(Map<Object, DynamicObject> schemeIdDycMap, Set<Object> hasAutoIds) {

        // Loads the existing links for the schemes found in hasAutoIds.
        DynamicObject[] autoSchemeDycs = BusinessDataServiceHelper.load(
                "cal_query_scheme_autoop", "number,name,queryscheme.id", new QFilter[]{new QFilter("queryscheme.id", QCP.in, hasAutoIds)}
        );

        for (DynamicObject autoSchemeDyc : autoSchemeDycs) {
            DynamicObject querySchemeDyc = autoSchemeDyc.getDynamicObject("queryscheme");
            // Links without a scheme reference are left unchanged but are still saved below.
            if (querySchemeDyc != null) {
                Object querySchemeId = querySchemeDyc.getPkValue();
                DynamicObject schemeDyc = schemeIdDycMap.get(querySchemeId);
                // Number and name follow the current scheme name, matching how new links are
                // created.
                autoSchemeDyc.set("number", schemeDyc.getString("name"));//编码同名称
                autoSchemeDyc.set("name", schemeDyc.getString("name"));
            }
        }

        SaveServiceHelper.save(autoSchemeDycs);
    }

}
