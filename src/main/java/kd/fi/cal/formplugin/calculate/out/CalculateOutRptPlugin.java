/*
 * Drives the view of an outbound costing report bill. Before binding, beforeBindData drops child
 * entry rows when the report's cost account does not cost by cost element. After binding,
 * afterBindData rewrites the stored dimension id strings into readable names, shows the assist
 * field, and shows or hides the matrix fields and the detail link button. Clicking a bill number
 * in the entry grid opens the matching cost record, cost adjustment or init bill. The "linkdtlbtn"
 * toolbar item checks query permission and then opens the matrix detail report filtered to this
 * report's time, period, account, org and material.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 出库核算报告插件
 */
public class CalculateOutRptPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(CalculateOutRptPlugin.class);

    /**
     * Runs only when a cost account is set, and then assumes "dividebasis" is also filled. It
     * translates both value strings with one property map built from both field lists, works out
     * the assist id, adjusts field visibility, and finally clears the dirty flag so these
     * programmatic setValue calls do not make the form look edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        if (model.getValue("costaccount") == null) {
            return;
        }
        String[] divideBasis = ((DynamicObject) model.getValue("dividebasis")).getString("dividebasis").split(",");
        DynamicObject caldimensionObj = (DynamicObject) model.getValue("caldimension");
        String[] caldimension = getCaldimensions(caldimensionObj);

        Map<String, IDataEntityProperty> map = getPropertyTypeMap(divideBasis, caldimension);

        // 维度值
        String divideValues = (String) model.getValue("dividebasisvalue");
        String newDivideValues = translateValue(divideBasis, map, divideValues);
        model.setValue("dividebasisvalue", newDivideValues);

        // caldimensionValues keeps the raw id string read before translation, so the assist lookup
        // below still parses ids and not display names.
        String caldimensionValues = (String) model.getValue("caldimensionvalue");
        String newCaldimensionValues = translateValue(caldimension, map, caldimensionValues);
        model.setValue("caldimensionvalue", newCaldimensionValues);

        String accounttype = (String) model.getValue("accounttype");
        Long assist = null;
        // The value string is "_"-separated in the same order as the comma-separated dimension
        // list. For example, dimensions "material,assist" with values "101_55" give assist 55. A
        // value that is not a number is ignored silently. If there are fewer values than
        // dimensions, no assist is taken.
        if (caldimensionObj != null && StringUtils.isNotEmpty(caldimensionValues)) {
            String[] caldimensionStrs = caldimensionObj.getString("caldimension").split(",");
            String[] caldimensionValue = caldimensionValues.split("_");
            if (caldimensionValue.length >= caldimensionStrs.length) {
                for (int i = 0; i < caldimensionStrs.length; i++) {
                    if ("assist".equals(caldimensionStrs[i])) {
                        try {
                            assist = Long.valueOf(caldimensionValue[i]);
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        }
        // A zero or missing assist id hides the field instead of showing an empty reference.
        if (assist != null && assist.compareTo(0L) != 0) {
            getModel().setValue("assist", assist);
            getView().setVisible(true, "assist");
        } else {
            getView().setVisible(false, "assist");
        }

        // 核算方式特殊处理
        if (StringUtils.isNotEmpty(accounttype) && !AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype) && !AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accounttype)) {
            // 非 ADD_AVERAGE、SPECIAL_ACCT 核算方式时隐藏矩阵相关字段
            getView().setVisible(Boolean.FALSE, "matrix");
            getView().setVisible(Boolean.FALSE, "costatenddateenable");
            getView().setVisible(Boolean.FALSE, "costatenddate");
        }
        // 设置联查矩阵明细报告按钮的可见性
        setMatrixLinkVisible();
        model.setDataChanged(false);
    }


    /**
     * Hooks this plugin to bill-number hyperlinks in "entryentity" and to item clicks on toolbar
     * "tbmain"; hyperLinkClick and itemClick depend on these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        addItemClickListeners("tbmain");
    }

    /**
     * Only the "billnumber" column reacts. The row's bill type and bill id decide which form
     * opens, and it opens read-only in a new main tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        String fieldName = hyperLinkEvent.getFieldName();
        // 单据编号的字段名
        if ("billnumber".equals(fieldName)) {
            // 跳转相关单据的逻辑
            int index = hyperLinkEvent.getRowIndex();
            DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", index);
            String formId = dynamicObject.getString("billtypenum");
            Long billId = dynamicObject.getLong("bizbillid");
            Long parententryid = dynamicObject.getLong("parententryid");
            // Child rows carry no bill type of their own. Their parent entry is looked up in the
            // saved "cal_calculateoutrpt" data by parententryid, and the parent's bill type and id
            // are used instead. If no parent is found, nothing opens.
            if (StringUtils.isEmpty(formId)) {
                // 当前行无单据类型时，取父行的单据信息
                QFilter qFilter = new QFilter("entryentity.id", "=", parententryid);
                DynamicObject parentObject = QueryServiceHelper.queryOne("cal_calculateoutrpt", "entryentity.billtypenum,entryentity.bizbillid", qFilter.toArray());
                if (parentObject == null) {
                    return;
                }
                formId = parentObject.getString("entryentity.billtypenum");
                billId = parentObject.getLong("entryentity.bizbillid");
            }
            if (StringUtils.isEmpty(formId)) {
                return;
            }
            // 非成本调整单、非初始化单据统一打开核算成本记录
            if (!formId.startsWith("cal_costadjust") && !"cal_initbill".equals(formId)) {
                formId = "cal_costrecord_subentity";
            }

            if (formId.startsWith("cal_costadjust")) {
                formId = "cal_costadjust_subentity";
            }

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(billId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Every toolbar click is passed on, and linkMatrixDtlRpt ignores any key other than
     * "linkdtlbtn".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 联查矩阵明细报告
        linkMatrixDtlRpt(itemKey);
    }

    /**
     * Turns a stored value string into display text. Groups are split by "&" and values inside a
     * group by "_", and position i maps to field divideBasis[i]. Output joins values with "+" and
     * groups with ";". Example with basedata fields material,owner and input "101_202&0_#": group
     * one gives the cached names of material 101 and org 202, and group two gives the localized
     * empty placeholder twice, so the result is "nameA+nameB;empty+empty". A group with more
     * values than fields contributes nothing.
     */
    protected String translateValue(String[] divideBasis, Map<String, IDataEntityProperty> map, String divideValues) {
        logger.info("CalculateOutRptPlugin_translateValue divideBasis==>{},divideValues==>{}", divideBasis, divideValues);
        String[] singleValues = divideValues.split("&");
        StringBuilder sb = new StringBuilder();
        for (String singleValue : singleValues) {
            String[] values = singleValue.split("_");
            for (int i = 0; i < values.length; i++) {
                String value = values[i];

                if (divideBasis.length != 0 && divideBasis.length >= values.length) {
                    String field = divideBasis[i];
                    IDataEntityProperty property = map.get(field);
                    if (property instanceof BasedataProp) {
                        String entityId = ((BasedataProp) property).getBaseEntityId();
                        // The owner field is always resolved against "bos_org", whatever base
                        // entity its metadata names.
                        if ("owner".equals(field)) {
                            entityId = "bos_org";
                        }
                        if (!value.trim().isEmpty() && !"#".equals(value)) {
                            // 辅助属性直接显示原值
                            if ("assist".equals(field)) {
                                Long id = Long.valueOf(value);
                                if (id.equals(0L)) {
                                    sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                                } else {
                                    sb.append(value);
                                }
                            } else {
                                // A non-numeric value in a basedata position makes Long.valueOf
                                // throw, which aborts the whole translation.
                                Long id = Long.valueOf(value);
                                if (id.equals(0L)) {
                                    sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                                } else {
                                    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entityId);
                                    // When the id is not found in the cache, the id itself is
                                    // shown. Otherwise the name is shown, or the number when the
                                    // name is empty.
                                    if (obj == null) {
                                        sb.append(id);
                                    } else {
                                        String name = obj.getString("name");
                                        if (!StringUtils.isEmpty(name)) {
                                            sb.append(name);
                                        } else {
                                            sb.append(obj.getString("number"));
                                        }
                                    }
                                }
                            }
                        } else {
                            sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                        }
                    } else {
                        if (!value.trim().isEmpty() && !"#".equals(value)) {
                            sb.append(value);
                        } else {
                            sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                        }
                    }
                    sb.append('+');
                }
            }
            // Replaces the group's trailing "+" with ";". The check looks at the whole builder,
            // not only the current group.
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
                sb.append(';');
            }
        }
        if (sb.length() > 0) {
            sb = sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Uses the report's own dimension setting when present, otherwise falls back to the common
     * calculation-dimension setting, so the result is never a null array.
     */
    protected String[] getCaldimensions(DynamicObject caldimensionObj) {
        String[] caldimension = null;
        if (caldimensionObj == null) {
            caldimension = CommonSettingHelper.getCalDimensionStr().split(",");
        } else {
            caldimension = caldimensionObj.getString("caldimension").split(",");
        }
        return caldimension;
    }

    /**
     * Maps each field name to its property on the "cal_costrecord" entity. A name found in both
     * lists maps to the same property either way. A name the entity lacks maps to null, which
     * translateValue treats as plain text.
     */
    protected Map<String, IDataEntityProperty> getPropertyTypeMap(String[] divideBasis, String[] caldimension) {
        Map<String, IDataEntityProperty> map = new HashMap<>(32);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        for (String field : divideBasis) {
            BasedataProp property = (BasedataProp) entityType.findProperty("owner");
            String entityId = property.getBaseEntityId();
            map.put(field, entityType.findProperty(field));
        }
        for (String field : caldimension) {
            BasedataProp property = (BasedataProp) entityType.findProperty("owner");
            String entityId = property.getBaseEntityId();
            map.put(field, entityType.findProperty(field));
        }
        return map;
    }

    /**
     * Filters rows before they are bound, so the grid never shows child rows for accounts that do
     * not cost by cost element. It does nothing when no cost account is set.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillView view = (BillView) e.getSource();
        DynamicObject costAccount = (DynamicObject) view.getModel().getValue("costaccount");
        if (costAccount == null) {
            return;
        }
        boolean calbycostelement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        // 不按成本要素核算时只保留父行
        DynamicObjectCollection entryCol = view.getModel().getEntryEntity("entryentity");
        // Removing through the iterator avoids a concurrent-modification failure while walking the
        // collection. Rows with parententryid 0 are parent rows and are always kept.
        Iterator<DynamicObject> it = entryCol.iterator();
        while (it.hasNext()) {
            DynamicObject entry = it.next();
            // 父id为0的为父行，保留
            if (!calbycostelement) {
                if (entry.getLong("parententryid") != 0) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Clearing the dirty flag on close keeps translated display values from triggering an
     * unsaved-changes prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭页面前，数据改变标识置为false
        getModel().setDataChanged(false);
    }

    /**
     * 联查矩阵核算明细报告
     */
    private void linkMatrixDtlRpt(String itemKey) {
        // The permission check runs before any filter is built, so a user without query permission
        // on "cal_calculateoutrpt" for this org gets a business exception and no report opens.
        if (!"linkdtlbtn".equals(itemKey)) {
            return;
        }
        // 校验出库核算报告的查询权限
        Object calOrgId = ((DynamicObject) getModel().getValue("calorg")).getPkValue();
        Long userId = UserServiceHelper.getCurrentUserId();
        String entityName = "cal_calculateoutrpt";
        String permItemId = "47150e89000000ac";
        boolean hasPer = PermissionHelper.orgPermVerify(userId, entityName, permItemId, (Long) calOrgId);
        if (!hasPer) {
            String msg = ResManager.loadKDString("无“出库核算报告”的“查询”权限，请联系管理员。", "CalculateOutRptPlugin_1", "fi-cal-formplugin");
            throw new KDBizException(msg);
        }

        // 核算时间
        FilterInfo filter = new FilterInfo();
        ReportQueryParam queryParam = new ReportQueryParam();
        // The time range is the whole calendar day of the report's calculation time, from day
        // start to day end.
        Date calTime = (Date) getModel().getValue("caltime");
        FilterItemInfo startTimeItem = new FilterItemInfo();
        startTimeItem.setCompareType("=");
        startTimeItem.setPropName("starttimefilter");
        startTimeItem.setValue(DateUtils.getDayStartTime(calTime));
        filter.getFilterItems().add(startTimeItem);
        FilterItemInfo endTimeItem = new FilterItemInfo();
        endTimeItem.setCompareType("=");
        endTimeItem.setPropName("endtimefilter");
        endTimeItem.setValue(DateUtils.getDayEndTime(calTime));
        filter.getFilterItems().add(endTimeItem);

        // 核算期间
        FilterItemInfo periodIdItem = new FilterItemInfo();
        periodIdItem.setCompareType("=");
        periodIdItem.setPropName("startperiodfilter");
        Object periodId = ((DynamicObject) getModel().getValue("period")).getPkValue();
        periodIdItem.setValue(periodId);
        filter.getFilterItems().add(periodIdItem);

        FilterItemInfo endPeriodIdItem = new FilterItemInfo();
        endPeriodIdItem.setCompareType("=");
        endPeriodIdItem.setPropName("endperiodfilter");
        endPeriodIdItem.setValue(periodId);
        filter.getFilterItems().add(endPeriodIdItem);

        // 核算账簿
        FilterItemInfo acctItem = new FilterItemInfo();
        acctItem.setCompareType("=");
        acctItem.setPropName("mulcostaccountfilter");
        Object acctId = ((DynamicObject) getModel().getValue("costaccount")).getPkValue();
        acctItem.setValue(acctId);
        filter.getFilterItems().add(acctItem);

        // 核算组织
        FilterItemInfo calOrgtItem = new FilterItemInfo();
        calOrgtItem.setCompareType("=");
        calOrgtItem.setPropName("mulcalorgfilter");
        calOrgtItem.setValue(calOrgId);
        filter.getFilterItems().add(calOrgtItem);

        // 物料
        FilterItemInfo matIdItem = new FilterItemInfo();
        matIdItem.setCompareType(CompareTypeEnum.EQUAL.getId());
        matIdItem.setPropName("materialfilter");
        Object materialId = ((DynamicObject) getModel().getValue("material")).getPkValue();
        matIdItem.setValue(materialId);
        filter.getFilterItems().add(matIdItem);

        // 本次报告单据id
        FilterItemInfo rptIdItem = new FilterItemInfo();
        rptIdItem.setCompareType("=");
        rptIdItem.setPropName("rptidfilter");
        rptIdItem.setValue(getModel().getValue("id"));
        filter.getFilterItems().add(rptIdItem);
        queryParam.setFilter(filter);
        // 标记为报告联查
        Map<String, Object> custParamsMap = new HashMap<>(16);
        custParamsMap.put("isLink", "TRUE");
        queryParam.setCustomParam(custParamsMap);

        // 按成本要素核算，是否展示按成本要素核算的合计行
        FilterItemInfo showSubSumItem = new FilterItemInfo();
        showSubSumItem.setCompareType(CompareTypeEnum.EQUAL.getId());
        showSubSumItem.setPropName("showsubsum");
        Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount((Long) acctId);
        showSubSumItem.setValue(calByCostElement);
        filter.getFilterItems().add(showSubSumItem);

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_caloutrpt_dtl_rpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * The detail link button is shown only when this report is a matrix report and the matrix
     * write-detail-report database parameter is on. Otherwise it is hidden.
     */
    private void setMatrixLinkVisible() {
        boolean isMatrix = (boolean) getModel().getValue("matrix");
        Boolean writeDtlRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        boolean showDtlBtn = false;
        if (isMatrix && writeDtlRpt) {
            showDtlBtn = true;
        }
        getView().setVisible(showDtlBtn, "linkdtlbtn");
    }
}
