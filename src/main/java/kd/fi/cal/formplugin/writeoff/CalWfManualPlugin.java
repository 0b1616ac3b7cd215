/*
 * Drives a manual write-off form that pairs main bills (entry_a) with assist bills (entry_b). On
 * new data it fills the org, the currency and the current month range. After binding it shows only
 * the entry columns for the two bill types set on the chosen write-off type, and it saves their
 * entity numbers in the page cache. addBillFilter also caches asstactNum, and the quantity
 * handlers and the asstact/currency check read these cached keys, so binding and a query must come
 * before them. After "query" it lines up the entry values, and before "wfmanual" it checks the
 * selected rows on both sides.
 */
package kd.fi.cal.formplugin.writeoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.BillUnitAndQtytHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.DateUtils;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * Description: 核算成本核销执行插件
 *
 */
public class CalWfManualPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on both controls sends their lookups to beforeF7Select, which
        // picks the handler by property name.
        super.registerListener(e);
        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
        BasedataEdit materialControl = this.getControl("material");
        materialControl.addBeforeF7SelectListener(this);
    }

    /**
     * 初始化数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // setCurrencyByOrg reads the org value, so it has to run after setCalOrg; if no org was
        // set, the currency is cleared.
        setCalOrg();
        setCurrencyByOrg();
        setDateRange();
    }

    /**
     * 数据绑定完成事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // loadEntryFieldVisiable also writes mainBillEntityNum and assistBillEntityNum to the page
        // cache, which later handlers need, so it must run on every bind.
        loadAsstactFieldVisiable();
        loadEntryFieldVisiable();
    }

    /**
     * 操作前事件
     *
     * @param event
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        // 获取点击的操作标识
        String operateKey = formOperate.getOperateKey();
        // Only "wfmanual" is checked. checkSelectRows runs first so that both sides have selected
        // rows before getAsstactAndCurByType builds its sets from them. Either check stops the
        // operation by throwing KDBizException.
        switch (operateKey) {
            case "wfmanual":
                checkSelectRows();
                checkAsstactAndCur();
                break;
            default:
                break;
        }
    }

    /**
     * 操作后事件
     *
     * @param event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        // A query reloads both entries, so each side is processed again: unverified values are
        // copied into the current-write-off fields, base quantities are rounded and the _x fields
        // are reconciled.
        if ("query".equals(key)) {
            dealEntryData("entry_a");
            dealEntryData("entry_b");
        }
    }

    /**
     * 字段值变化事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("writeofftype".equals(name)) {
            writeOffTypeChange();
        } else if ("org".equals(name)) {
            setCurrencyByOrg();
        } else if (name.contains("e_unverifybaseqty_cur") || name.contains("unverifybaseqty_cur")) {
            unverifybaseqtyChange(name, e);
        }
    }

    /**
     * F7选择事件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取当前的标识
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                beforeF7Org(e);
                break;
            case "material":
                ReportF7Helper.beforeF7Select4Material(e);
                break;
            default:
                break;
        }
    }

    /**
     * F7公司选择事件的处理
     *
     * @param e
     */
    private void beforeF7Org(BeforeF7SelectEvent e) {
        // 获取当前用户
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Permitted org ids for the current user on cal_wfmanual. When the helper returns null, no
        // filter is set and the F7 list stays unfiltered.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_wfmanual", "47150e89000000ac");
        if (list != null) {
            // 根据核销组确定查询应付或应收初始化
            String wfType = (String) getView().getFormShowParameter().getCustomParam("wfGroupNum");
            String entityNum;
            // When wfGroupNum is CGHX001 the org must have finished ap_init; any other value,
            // including a missing one, uses ar_init.
            if ("CGHX001".equals(wfType)) {
                entityNum = "ap_init";
            } else {
                entityNum = "ar_init";
            }
            // The permitted list is reused: it is cleared and refilled with only those orgs whose
            // initialization is finished. Example: permitted {1,2,3} with only 2 finished gives
            // the filter id in {2}. If none are finished, the filter is id in an empty set.
            DynamicObjectCollection ApInitColl = QueryServiceHelper.query(entityNum, "id,org", new QFilter[] { new QFilter("isfinishinit", "=", Boolean.TRUE), new QFilter("org", "in", list)});
            list.clear();
            for (DynamicObject org : ApInitColl) {
                list.add(org.getLong("org"));
            }
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 核销类型变化的处理
     *
     */
    private void writeOffTypeChange() {
        // 先清空分录
        getModel().deleteEntryData("entry_a");
        getModel().deleteEntryData("entry_b");
        // 获取所有的分录字段名称
        MainEntityType entity = MetadataServiceHelper.getDataEntityType("cal_wfmanual");
        Map<String, IDataEntityProperty> allFields = entity.getAllFields();
        Set<String> proNames = new HashSet<>(16);
        // Collects every field whose parent is an EntryType, meaning the columns of both entries.
        // All of them are hidden, and loadEntryFieldVisiable shows again only those named by
        // getEntryFieldsByEntityNum.
        for (Map.Entry<String, IDataEntityProperty> filed : allFields.entrySet()) {
            IDataEntityProperty fieldProperty = filed.getValue();
            // 判断字段是否分录内字段
            if (fieldProperty.getParent() instanceof EntryType) {
                proNames.add(filed.getKey());
            }
        }
        // 隐藏所有分录内字段
        getView().setVisible(false, proNames.toArray(new String[0]));
        // 设置分录某些固定字段的可见性
        getView().setVisible(false, new String[] {"e_materialname_a", "materialname_a",
                "e_model_a", "model_a", "e_materialname_b", "materialname_b", "e_model_b", "model_b", "arbaseunit_a", "arbaseunit_b"});
        // 加载分录字段可见性
        loadEntryFieldVisiable();
    }

    /**
     * 分录可见字段的设置
     *
     * @param fields
     */
    private void setEntryFiledsVisiable(String[] fields) {
        // A null array is skipped; getEntryFieldsByEntityNum returns null when the type is neither
        // "A" nor "B".
        if (fields != null) {
            getView().setVisible(true, fields);
        }
    }

    /**
     * 加载分录字段可见性
     *
     */
    private void loadEntryFieldVisiable() {
        // Needs writeofftype to be set. The type is reloaded by id to read its writeoffbillentry
        // rows: row 0 gives the main bill type and row 1 the assist bill type, so at least two
        // rows are expected.
        DynamicObject wfType = (DynamicObject) getModel().getValue("writeofftype");
        Long wfTypeId = wfType.getLong("id");
        wfType = BusinessDataServiceHelper.loadSingle(wfTypeId, "msmod_writeofftype");
        DynamicObjectCollection wfTypeEntrys = wfType.getDynamicObjectCollection("writeoffbillentry");
        String mainBillEntityNum = wfTypeEntrys.get(0).getDynamicObject("writeoffbilltype").getString("number");
        String assistBillEntityNum = wfTypeEntrys.get(1).getDynamicObject("writeoffbilltype").getString("number");
        // 将主方和辅方的实体编码存入pagecache
        getPageCache().put("mainBillEntityNum", mainBillEntityNum);
        getPageCache().put("assistBillEntityNum", assistBillEntityNum);
        String[] mainFields = getEntryFieldsByEntityNum(mainBillEntityNum, "A");
        String[] assistFields = getEntryFieldsByEntityNum(assistBillEntityNum, "B");
        this.setEntryFiledsVisiable(mainFields);
        this.setEntryFiledsVisiable(assistFields);
    }

    /**
     * 加载主字段往来户的可见性
     *
     */
    private void loadAsstactFieldVisiable() {
        // 先隐藏供应商和客户
        getView().setVisible(false, new String[] {"supplier", "customer"});
        // Supplier and customer are both hidden first, so exactly one of them ends up visible,
        // chosen by the form's wfGroupNum parameter.
        String asstacTtype = getAsstactTypeByView(getView());
        // 供应商和客户
        if ("supplier".equals(asstacTtype)) {
            getView().setVisible(true, new String[] {"supplier"});
        } else {
            getView().setVisible(true, new String[] {"customer"});
        }
    }

    /**
     * 通过view获取往来户的字段名称
     *
     * @param view
     */
    private String getAsstactTypeByView(IFormView view) {
        String wfType = (String)view.getFormShowParameter().getCustomParam("wfGroupNum");
        // CGHX001 maps to supplier; any other value, null included, maps to customer.
        // addBillFilter makes the same choice to pick the asstact field and master entity.
        if ("CGHX001".equals(wfType)) {
            return "supplier";
        } else {
            return "customer";
        }
    }

    /**
     * 通过实体编码获取分录所有字段名称 type: A-核销主方单据、B-核销辅方单据
     *
     * @param entityNum
     * @param type
     */
    private String[] getEntryFieldsByEntityNum(String entityNum, String type) {
        // The asstact column name depends on the entity: ap_finapbill and ar_revcfmbill use
        // asstact, im_saloutbill uses settlecustomer, and any other entity uses invoicesupplier.
        // The side suffix is added after that. Example: ("im_saloutbill","B") gives
        // settlecustomer_b at the end of the generic B list.
        String[] filednames = null;
        String asstactName = "";
        if ("ap_finapbill".equals(entityNum) || "ar_revcfmbill".equals(entityNum)) {
            asstactName = "asstact";
        } else {
            if ("im_saloutbill".equals(entityNum)) {
                asstactName = "settlecustomer";
            } else {
                asstactName = "invoicesupplier";
            }
        }
        if ("A".equals(type)) {
            asstactName = asstactName + "_a";
            if ("ap_finapbill".equals(entityNum))  {
                // The ap_finapbill list includes _x columns such as currency_a_x and price_a_x.
                // After a query, dealEntryData reconciles them with their base fields.
                filednames = new String[]{"billno_a", "bookdate_a", "currency_a_x", "exchangerate_a",
                        "basecurrency_a", "material_a", "materialname_a", "model_a", "e_assistantattr_a", "measureunit_a", "e_baseunit_a", "quantity_a", "e_baseunitqty_a",
                        "price_a_x", "unverifyquantity_a", "e_unverifybaseqty_a", "e_unverifyamount_a", "e_unverifyamount_cur_a", "unverifyquantity_cur_a", "e_unverifybaseqty_cur_a",
                        asstactName};
            } else if ("ar_revcfmbill".equals(entityNum)) {
                filednames = new String[]{"billno_a", "bookdate_a", "currency_a_x", "exchangerate_a", "basecurrency_a", "e_material_a",
                        "e_materialname_a", "e_model_a", "e_assistantattr_a", "e_measureunit_a", "arbaseunit_a", "e_quantity_a", "e_baseunitqty_a", "e_unitprice_a",
                        "e_unverifyqty_a", "e_unverifybaseqty_a", "e_unverifyamt_a", "e_unverifyamt_cur_a", "e_unverifyqty_cur_a", "e_unverifybaseqty_cur_a",
                        asstactName};
            } else {
                filednames = new String[]{"billno_a", "bookdate_a", "settlecurrency_a", "exchangerate_a",
                        "currency_a", "material_a", "materialname_a", "model_a", "auxpty_a", "configuredcode_a", "lotnumber_a", "tracknumber_a", "unit_a", "baseunit_a", "qty_a",
                        "baseqty_a", "price_a", "unverifyqty_a", "unverifybaseqty_a", "unverifyqty_cur_a", "unverifybaseqty_cur_a",
                        asstactName};
            }
        } else if ("B".equals(type)) {
            asstactName = asstactName + "_b";
            if ("ap_finapbill".equals(entityNum)) {
                filednames = new String[]{"billno_b", "bookdate_b", "currency_b_x", "exchangerate_b", "basecurrency_b",
                        "material_b", "materialname_b","model_b", "e_assistantattr_b_x", "measureunit_b", "e_baseunit_b", "quantity_b", "e_baseunitqty_b",
                        "price_b_x", "unverifyquantity_b", "e_unverifybaseqty_b", "e_unverifyamount_b", "e_unverifyamount_cur_b", "unverifyquantity_cur_b", "e_unverifybaseqty_cur_b",
                        asstactName};
            } else if ("ar_revcfmbill".equals(entityNum)) {
                filednames = new String[]{"billno_b", "bookdate_b", "currency_b_x", "exchangerate_b",
                        "basecurrency_b", "e_material_b", "e_materialname_b", "e_model_b", "e_assistantattr_b", "e_measureunit_b", "arbaseunit_b", "e_quantity_b", "e_baseunitqty_b" , "e_unitprice_b", "e_unverifyqty_b",
                        "e_unverifybaseqty_b", "e_unverifyamt_b", "e_unverifyamt_cur_b", "e_unverifyqty_cur_b", "e_unverifybaseqty_cur_b", asstactName};
            } else {
                filednames = new String[]{
                        "billno_b", "bookdate_b", "settlecurrency_b", "exchangerate_b", "currency_b",
                        "material_b", "materialname_b", "model_b", "auxpty_b", "configuredcode_b", "lotnumber_b", "tracknumber_b", "unit_b", "baseunit_b", "qty_b", "baseqty_b", "price_b", "unverifyqty_b",
                        "unverifybaseqty_b", "unverifyqty_cur_b", "unverifybaseqty_cur_b",
                        asstactName};
            }
        }
        return filednames;
    }

    /**
     * 处理分录字段值
     *
     * 遍历分录所有字段，判断是否存在以_x结尾的字段
     * 如果以_x结尾的，则与去掉_x后的同名字段比较值，
     * 1）如果_x字段不为空，则赋值给同名字段
     * 2）如果_x字段为空，则将同名字段赋值给_x字段
     */
    private void dealEntryData(String entryName) {
        // rowIndex counts rows in step with the loop, so each model.setValue targets the row that
        // is being read. Values are read from the row object and written back through the model by
        // index.
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        int rowIndex = 0;
        // The material field name forms the path for the base-unit precision. Example:
        // "material_a" gives "material_a.baseunit.precision".
        String arapMatName = this.getArApMatName(entryName);
        Map<String, String> arApWFQtyMap = getArApWFQtyMap();
        for (DynamicObject entry : entryEntity) {
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            for (IDataEntityProperty field : properties) {
                String fieldName = field.getName();
                // 将未核销数量、金额带入本次核销字段
                if (arApWFQtyMap.containsKey(fieldName))  {
                    // Copies the unverified value into its current-write-off field. Example:
                    // e_unverifyqty_a = 30 sets e_unverifyqty_cur_a to 30 on the same row.
                    getModel().setValue(arApWFQtyMap.get(fieldName), entry.getBigDecimal(fieldName), rowIndex);
                }
                // 基本单位数量精度控制
                Set<String> baseQtyFieldSet = getBaseQtyFields();
                if (baseQtyFieldSet.contains(fieldName)) {
                    // Rounds half up to the base unit's precision. Example: precision 2 turns
                    // 3.456 into 3.46.
                    Integer precision = entry.getInt(arapMatName + ".baseunit.precision");
                    getModel().setValue(fieldName, entry.getBigDecimal(fieldName).setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex);
                }
                if (!fieldName.endsWith("_x")) {
                    continue;
                }
                // The name without its last "_x" gives the paired field. Example: "currency_a_x"
                // pairs with "currency_a".
                String sameFieldName = fieldName.substring(0, fieldName.lastIndexOf("_x"));
                Object fieldValue = entry.get(fieldName);
                Object sameFieldValue = entry.get(sameFieldName);
                // 基础资料字段
                if (field instanceof BasedataProp) {
                    if (fieldValue != null) {
                        // 以_x字段值为主
                        getModel().setValue(sameFieldName, ((DynamicObject)fieldValue).getLong("id"), rowIndex);
                    } else {
                        if (sameFieldValue != null) {
                            getModel().setValue(fieldName, ((DynamicObject)sameFieldValue).getLong("id"), rowIndex);
                        }
                    }
                } else if (field instanceof DecimalProp) {
                    // 数值字段
                    if (((BigDecimal) fieldValue).compareTo(BigDecimal.ZERO) != 0) {
                        getModel().setValue(sameFieldName, fieldValue, rowIndex);
                    } else {
                        if (((BigDecimal) sameFieldValue).compareTo(BigDecimal.ZERO) != 0) {
                            getModel().setValue(fieldName, sameFieldValue, rowIndex);
                        }
                    }
                }
            }
            rowIndex++;
        }
    }


    /**
     * Replaces each row's material value, read as a bd_materialinventoryinfo id, with that
     * record's masterid. A single batch query serves all rows. Rows whose id is not found keep
     * their value, and an empty id set returns early.
     */
    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String entryKey) {
        String matName = "";
        if ("entry_a".equals(entryKey)) {
            matName = "material_a";
        } else {
            matName = "material_b";
        }
        int count = tableValueSetter.getCount();
        Set<Long> masterIdSet = new HashSet<>(16);
        for (int i = 0; i < count; i++) {
            // 获取物料信息标识
            Long matId = (Long) tableValueSetter.get(matName, i);
            masterIdSet.add(matId);
        }
        // 判断主物料信息id集合是否为空
        if (masterIdSet.isEmpty()) {
            return;
        }

        // 获取主键id和主数据标识的键值对
        Map<Long, Long> matInfoAndMasterIdMap = new HashMap<>(16);
        // 获取所有主键id和主数据标识id
        DynamicObjectCollection matInfo = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid", new QFilter("id", "in", masterIdSet).toArray());
        for (DynamicObject mat : matInfo) {
            matInfoAndMasterIdMap.put(mat.getLong("id"), mat.getLong("masterid"));
        }
        if (matInfoAndMasterIdMap.isEmpty()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // 获取物料信息标识
            Long matId = (Long) tableValueSetter.get(matName, i);
            // 通过主键id获取主数据标识
            Long masterId = matInfoAndMasterIdMap.get(matId);
            if (masterId != null) {
                tableValueSetter.set(matName, masterId, i);
            }
        }
    }

    /**
     * 检查所选单据往来户和币别是否相同
     *
     * 主辅方所选单据的往来户集合和币别集合需分别一致
     */
    private void checkAsstactAndCur() {
        // Compares whole sets, not rows: both sides may span several asstacts or currencies as
        // long as the sets match. Example: main asstact masters {5} against assist {5,7} differ in
        // size, so the operation is refused.
        Map<String, Set<Long>> mainAsstactAndCurMap = getAsstactAndCurByType("A");
        Map<String, Set<Long>> assistAsstactAndCurMap = getAsstactAndCurByType("B");
        boolean isDiffAsstact = getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "asstact");
        boolean isDiffCurrency = getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "currency");
        if (isDiffAsstact || isDiffCurrency) {

            throw new KDBizException(ResManager.loadKDString("参与核销的主辅方单据往来户不同/参与核销的主辅方单据币种不同，不允许执行核销！", "CalWfManualPlugin_2", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * 检查主辅方分录是否各至少选择一行
     */
    private void checkSelectRows() {
        EntryGrid entryGridA = this.getControl("entry_a");
        EntryGrid entryGridB = this.getControl("entry_b");
        // Both grids need at least one selected row; if either side is empty, KDBizException is
        // thrown.
        if (entryGridA.getSelectRows().length > 0 && entryGridB.getSelectRows().length > 0) {
            return;
        } else {
            throw new KDBizException(ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。",
                    "CalWfManualPlugin_1", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * 判断所选单据键值是否相同
     * @param mainAsstactAndCurMap
     * @param assistAsstactAndCurMap
     * @param fieldName
     */
    private boolean getIsDiffValue(Map<String, Set<Long>> mainAsstactAndCurMap, Map<String, Set<Long>> assistAsstactAndCurMap, String fieldName) {
        // Set equality via size plus containment in both directions. Example: {1,2} against {1,3}
        // has equal sizes, but 2 is missing on the assist side, so it returns true. Both maps must
        // contain fieldName.
        boolean isDiffValue = false;
        Set<Long> mainbillSet = mainAsstactAndCurMap.get(fieldName);
        Set<Long> assistbillSet = assistAsstactAndCurMap.get(fieldName);
        if (mainbillSet.size() != assistbillSet.size()) {
            isDiffValue = true;
        } else{
            for (Long mainBillId : mainbillSet) {
                if (!assistbillSet.contains(mainBillId)) {
                    isDiffValue = true;
                }
            }
            for (Long assistBillId : assistbillSet) {
                if (!mainbillSet.contains(assistBillId)) {
                    isDiffValue = true;
                }
            }
        }
        return isDiffValue;
    }

    /**
     * 根据类型，获取选择单据所有往来户和币别字段的值
     */
    private Map<String, Set<Long>> getAsstactAndCurByType(String type) {
        // 存储所有单据的往来户和币别
        Map<String, Set<Long>> asstactAndCurrencyMap = new HashMap<>(16);
        IDataModel model = this.getModel();
        String entryName = null;
        String billIdFieldName = null;
        String entityNum = null;
        String asstactName = null;
        String currencyName = null;
        // Side "A" reads entry_a with billid_a and the cached main entity; anything else reads the
        // assist side.
        if ("A".equals(type)) {
            entryName = "entry_a";
            billIdFieldName = "billid_a";
            entityNum = getPageCache().get("mainBillEntityNum");
        } else {
            entryName = "entry_b";
            billIdFieldName = "billid_b";
            entityNum = getPageCache().get("assistBillEntityNum");
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        Set<Long> billIdSet = new HashSet<>(16);
        for (int index : selectedRowIndexs) {
            // Several selected rows of the same bill collapse into one id in the set.
            Long billId = (Long) model.getValue(billIdFieldName, index);
            billIdSet.add(billId);
        }
        // AR/AP bills keep asstact and currency in the header. For other bills the asstact comes
        // from billentry, so one result row per entry line is returned, and the sets remove the
        // duplicates.
        if ("ap_finapbill".equals(entityNum) || "ar_revcfmbill".equals(entityNum)) {
            asstactName = "asstact";
            currencyName = "currency";
        } else {
            // 判断采购和销售方
            if ("im_saloutbill".equals(entityNum)) {
                asstactName = "billentry.settlecustomer";
                currencyName = "settlecurrency";
            } else {
                asstactName = "billentry.invoicesupplier";
                currencyName = "settlecurrency";
            }
        }
        String selectFiled = asstactName + "," + currencyName;
        DataSet scmBillDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityNum, selectFiled, new QFilter("id", "in", billIdSet).toArray(), null);
        billIdSet.clear();
        for (Row bill : scmBillDataSet) {
            // 往来户字段值
            Long asstactId = bill.getLong(asstactName);
            Long currencyId = bill.getLong(currencyName);
            // The sets are created on the first result row, so with no rows the map stays empty.
            Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
            Set<Long> currencyIdSet = asstactAndCurrencyMap.get("currency");
            if (asstactIdSet == null) {
                asstactIdSet = new HashSet<>(16);
            }
            if (currencyIdSet == null) {
                currencyIdSet = new HashSet<>(16);
            }
            asstactIdSet.add(asstactId);
            currencyIdSet.add(currencyId);
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
            asstactAndCurrencyMap.put("currency", currencyIdSet);
        }
        // 根据往来户去重后的id集合获取masterid
        Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
        if (asstactIdSet != null) {
            DataSet asstactDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), getView().getPageCache().get("asstactNum"), "masterid", new QFilter("id", "in", asstactIdSet).toArray(), null);
            asstactIdSet.clear();
            for (Row row : asstactDataSet) {
                asstactIdSet.add(row.getLong("masterid"));
            }
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
        }
        return asstactAndCurrencyMap;
    }

    /**
     * 设置核算组织
     *
     */
    private void setCalOrg() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_wfmanual");
        // Zero is treated like null, so the org stays empty when no cost-accounting org is found
        // for the user's org.
        if (calOrgId != null && calOrgId != 0) {
            getModel().setValue("org", calOrgId);
        }
    }

    /**
     * Sets the range to the first and last day of the current month. getActualMaximum gives the
     * month's real length, for example 30 for a 30-day month or 29 for February in a leap year.
     * The dates are passed as yyyy-MM-dd strings.
     */
    private void setDateRange() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startDate = Calendar.getInstance(); // 获得日历实例
        Calendar endDate  = Calendar.getInstance();
        startDate.set(Calendar.DAY_OF_MONTH,1);
        endDate.set(Calendar.DAY_OF_MONTH,endDate.getActualMaximum(Calendar.DATE));
        getModel().setValue("startdate", sdf.format(startDate.getTime()));
        getModel().setValue("enddate", sdf.format(endDate.getTime()));
    }

    /**
     * 设置核算币别，通过核算组织自动带出
     *
     * 根据核算组织查询应收/应付初始化的本位币
     */
    private void setCurrencyByOrg() {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org the currency is cleared. With an org that has no init record, the current
        // currency is left unchanged.
        if (org == null) {
            model.setValue("currency", null);
            return;
        }
        Long orgId = org.getLong("id");
        String entityNum = "ar_init";
        String wfType = (String)getView().getFormShowParameter().getCustomParam("wfGroupNum");
        if ("CGHX001".equals(wfType)) {
            entityNum = "ap_init";
        }
        // Takes standardcurrency from the first init record of the org, from ap_init for CGHX001
        // and otherwise from ar_init.
        DynamicObjectCollection orgAndCurrencyObj = QueryServiceHelper.query(entityNum, "standardcurrency", new QFilter("org", "=", orgId).toArray());
        if (orgAndCurrencyObj.isEmpty()) {
            return;
        }
        Long currencyId = orgAndCurrencyObj.get(0).getLong("standardcurrency");
        model.setValue("currency", currencyId);
    }

    /**
     * 本次核销基本数量变化的事件
     *
     * 本次核销数量=本次核销基本数量/使用单位和基本单位的换算率,保留10位小数
     * 应收应付单据的本次核销基本数量先按基本单位精度处理
     * @param name
     * @param e
     */
    private void unverifybaseqtyChange(String name, PropertyChangedArgs e) {
        // 获取变化字段的当前行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // 当前变化的字段value
        BigDecimal unverifybaseqty = (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal convertrate = null;
        String unverifyqtyName = null;
        Long matId = null;
        Long unitId = null;
        Long baseUnitId = null;
        String mainBillEntityNum = getPageCache().get("mainBillEntityNum");
        String assistBillEntityNum = getPageCache().get("assistBillEntityNum");
        String matName = null;
        DynamicObject entryRow = null;
        Integer precision = null;

        switch (name) {
            case "e_unverifybaseqty_cur_a":
                // ap_finapbill reads its rate from e_unitconvertrate_a. Every other main bill type
                // handled here uses e_unitcoefficient_a.
                if (mainBillEntityNum.equals("ap_finapbill")) {
                    convertrate = (BigDecimal) model.getValue("e_unitconvertrate_a", rowIndex);
                    unverifyqtyName = "unverifyquantity_cur_a";
                    matName = "material_a";
                } else {
                    convertrate = (BigDecimal) model.getValue("e_unitcoefficient_a", rowIndex);
                    unverifyqtyName = "e_unverifyqty_cur_a";
                    matName = "e_material_a";
                }
                // 先精度化原始单
                entryRow = this.getModel().getEntryEntity("entry_a").get(rowIndex);
                precision = entryRow.getInt(matName + ".baseunit.precision");
                if (precision != null) {
                    // The rounded value is written between beginInit and endInit so this write
                    // does not start another change event. updateView then refreshes the cell on
                    // screen.
                    model.beginInit();
                    model.setValue(name, entryRow.getBigDecimal(name).setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex);
                    model.endInit();
                    this.getView().updateView(name, rowIndex);
                }
                break;
            case "e_unverifybaseqty_cur_b":
                if (assistBillEntityNum.equals("ap_finapbill")) {
                    convertrate = (BigDecimal) model.getValue("e_unitconvertrate_b", rowIndex);
                    unverifyqtyName = "unverifyquantity_cur_b";
                    matName = "material_b";
                } else {
                    convertrate = (BigDecimal) model.getValue("e_unitcoefficient_b", rowIndex);
                    unverifyqtyName = "e_unverifyqty_cur_b";
                    matName = "e_material_b";
                }
                entryRow = this.getModel().getEntryEntity("entry_b").get(rowIndex);
                precision = entryRow.getInt(matName + ".baseunit.precision");
                if (precision != null) {
                    model.beginInit();
                    model.setValue(name, entryRow.getBigDecimal(name).setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex);
                    model.endInit();
                    this.getView().updateView(name, rowIndex);
                }
                break;
            case "unverifybaseqty_cur_a":
                matId = ((DynamicObject) model.getValue("material_a", rowIndex)).getLong("id");
                unitId = ((DynamicObject) model.getValue("unit_a", rowIndex)).getLong("id");
                // For these bills the rate comes from BillUnitAndQtytHelper, using the material,
                // the row unit and the material's base unit.
                baseUnitId = ((DynamicObject) model.getValue("material_a", rowIndex)).getDynamicObject("baseunit").getLong("id");
                convertrate = BillUnitAndQtytHelper.getUnitRateConv(matId, unitId, baseUnitId);
                unverifyqtyName = "unverifyqty_cur_a";
                break;
            case "unverifybaseqty_cur_b":
                matId = ((DynamicObject) model.getValue("material_b", rowIndex)).getLong("id");
                unitId = ((DynamicObject) model.getValue("unit_b", rowIndex)).getLong("id");
                baseUnitId = ((DynamicObject) model.getValue("material_b", rowIndex)).getDynamicObject("baseunit").getLong("id");
                convertrate = BillUnitAndQtytHelper.getUnitRateConv(matId, unitId, baseUnitId);
                unverifyqtyName = "unverifyqty_cur_b";
                break;
            default:
                break;
        }
        // Quantity equals base quantity divided by the rate, at 10 decimal places, half up.
        // Example: 12 divided by 4 gives 3.0000000000. The new value used here was read before the
        // rounding above.
        model.setValue(unverifyqtyName, unverifybaseqty.divide(convertrate, 10, BigDecimal.ROUND_HALF_UP), rowIndex);
    }

    /**
     * 添加单据查询过滤条件
     *
     * @param curEntryKey
     * @param entityNumber
     * @param billFilters
     * @param pageDataMap
     */
    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // Reads the page's model and view from pageDataMap. It also caches asstactNum, which
        // getAsstactAndCurByType later needs to resolve asstact master ids.
        IDataModel model = (IDataModel) pageDataMap.get("model");
        IFormView view = (IFormView) pageDataMap.get("view");
        // 获取界面过滤条件
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject material = (DynamicObject) model.getValue("material");
        DynamicObject asstact = null;
        if ("supplier".equals(getAsstactTypeByView(view))) {
            asstact = (DynamicObject) model.getValue("supplier");
            view.getPageCache().put("asstactNum", "bd_supplier");
        } else {
            asstact = (DynamicObject) model.getValue("customer");
            view.getPageCache().put("asstactNum", "bd_customer");
        }

        // 各单据对应的过滤字段名称
        String orgName = "";
        String currencyName = "";
        String asstactName = "";
        String materialName = "";
        // AR/AP bills filter on header fields. ap_finapbill takes its material from detailentry
        // and ar_revcfmbill from entry.
        if ("ap_finapbill".equals(entityNumber) || "ar_revcfmbill".equals(entityNumber)) {
            orgName = "org";
            currencyName = "currency";
            materialName = "entry.e_material";
            asstactName = "asstact";
            if ("ap_finapbill".equals(entityNumber)) {
                materialName = "detailentry.material";
            }
        } else {
            // Other bills filter by entry settle org and settlecurrency. Their material is matched
            // by masterid, against the material selected in the header.
            orgName = "billentry.entrysettleorg";
            currencyName = "settlecurrency";
            materialName = "billentry.material.masterid";
            // 判断采购和销售方
            if ("im_saloutbill".equals(entityNumber)) {
                asstactName = "billentry.settlecustomer";
            } else {
                asstactName = "billentry.invoicesupplier";
            }
        }
        // Needs org and currency to be set. Only bills with billstatus C are included, and their
        // bookdate must fall from startdate up to the end of enddate, so bills booked on the last
        // day are included.
        QFilter billQ = new QFilter(orgName, "=", org.getLong("id"));
        billQ.and("billstatus", "=", "C");
        billQ.and("bookdate", ">=", startDate);
        billQ.and("bookdate", "<", DateUtils.getDayEndTime(endDate));
        billQ.and(currencyName, "=", currency.getLong("id"));
        if (asstact != null) {
            // The asstact and material conditions are added only when those header fields have a
            // value; otherwise bills of every asstact or material pass.
            billQ.and(asstactName, "in", asstact.getLong("id"));
        }
        if (material != null) {
            billQ.and(materialName, "=", material.getLong("id"));
        }
        billFilters.add(billQ);
    }

    /**
     * 获取需按基本单位精度处理的数量字段
     *
     */
    private Set<String> getBaseQtyFields() {
        // Only the AR/AP base-quantity fields (prefix e_) are listed, so dealEntryData rounds no
        // other base-quantity columns.
        Set<String> baseQtyFieldSet = new HashSet<>(16);
        baseQtyFieldSet.add("e_baseunitqty_a");
        baseQtyFieldSet.add("e_unverifybaseqty_a");
        baseQtyFieldSet.add("e_unverifybaseqty_cur_a");
        baseQtyFieldSet.add("e_baseunitqty_b");
        baseQtyFieldSet.add("e_unverifybaseqty_b");
        baseQtyFieldSet.add("e_unverifybaseqty_cur_b");
        return baseQtyFieldSet;
    }

    /**
     * Needs the cached entity numbers. ap_finapbill maps to material_a or material_b, and any
     * other type maps to e_material_a or e_material_b.
     */
    private String getArApMatName(String entryName) {
        String mainBillEntityNum = getPageCache().get("mainBillEntityNum");
        String assistBillEntityNum = getPageCache().get("assistBillEntityNum");
        String arapMatName = null;
        if ("entry_a".equals(entryName)) {
            if (mainBillEntityNum.equals("ap_finapbill")) {
                arapMatName = "material_a";
            } else {
                arapMatName = "e_material_a";
            }
        } else {
            if (assistBillEntityNum.equals("ap_finapbill")) {
                arapMatName = "material_b";
            } else {
                arapMatName = "e_material_b";
            }
        }
        return arapMatName;
    }

    /**
     * 返回应收和应付单据的未核销字段与本次核销字段的对应关系
     */
    private Map<String, String> getArApWFQtyMap() {
        // Maps each unverified field to its current-write-off field, for ap_finapbill and
        // ar_revcfmbill columns on both sides; dealEntryData copies along these pairs.
        Map<String, String> arApWFQtyMap = new HashMap<>(16);
        // 主方 应付单字段
        arApWFQtyMap.put("unverifyquantity_a", "unverifyquantity_cur_a");
        arApWFQtyMap.put("e_unverifyamount_a", "e_unverifyamount_cur_a");
        // 主方 收入确认单字段
        arApWFQtyMap.put("e_unverifyqty_a", "e_unverifyqty_cur_a");
        arApWFQtyMap.put("e_unverifyamt_a", "e_unverifyamt_cur_a");
        // 辅方 应付单字段
        arApWFQtyMap.put("unverifyquantity_b", "unverifyquantity_cur_b");
        arApWFQtyMap.put("e_unverifyamount_b", "e_unverifyamount_cur_b");
        // 辅方 收入确认单字段
        arApWFQtyMap.put("e_unverifyqty_b", "e_unverifyqty_cur_b");
        arApWFQtyMap.put("e_unverifyamt_b", "e_unverifyamt_cur_b");
        return arApWFQtyMap;
    }
}
