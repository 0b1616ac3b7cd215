/*
 * Formats and filters the month-end cost carry-over list. Before the list loads, it swaps in its
 * own data provider and records, for each enabled calculation range, whether that range has no
 * entries. For every page fetched, the provider collects the base-data ids encoded in each row's
 * dividebasisvalue and caldimensionvalue, then batch-loads those objects into valueMap.
 * packageData then turns those encoded cells into readable text from valueMap, so a page's getData
 * must run before its cells are formatted. setFilter and filterContainerInit apply the filter and
 * default filter values passed in the form's show parameters.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;

/**
 * @desc 计算月末结转成本单
 */
public class CalculateOutCostListPlugin extends CalOrgAcctLinkListPlugin {

    /**
     * Cache from base-data id to loaded object, shared between the provider's getData (writer) and
     * getFieldsDisplayValue (reader). Lookups use Long ids, and it is never cleared here, so
     * entries build up across pages.
     */
    private Map<Object,DynamicObject> valueMap = new HashMap<>();

    /**
     * Keyed by calculation range masterid; the value is true when that range's entry collection is
     * null or empty.
     */
    private Map<Long, Boolean> rangeEmptyEntrysMap = new HashMap<>();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider makes every page load also cache the base data that packageData
        // needs for display.
        args.setListDataProvider(new CalculateOutCostListDataProvider());
        QFilter q = new QFilter("enable", "=", true);
        // Loads only masterid and entry of enabled ranges; this decides below whether a row's
        // divide basis value is shown or blanked.
        DynamicObject[] calRangeDys = BusinessDataServiceHelper.load("cal_bd_calrange",
                "masterid,entry",
                q.toArray());
        for (DynamicObject calRangeDy : calRangeDys) {
            long masterId = calRangeDy.getLong("masterid");
            DynamicObjectCollection entrys =
                    calRangeDy.getDynamicObjectCollection("entry");
            boolean emptyEntryFlag = false;
            if (entrys == null || entrys.isEmpty()) {
                emptyEntryFlag = true;
            }
            // putIfAbsent means that when several enabled ranges share one masterid, the first one
            // loaded decides the flag.
            rangeEmptyEntrysMap.putIfAbsent(masterId, emptyEntryFlag);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject row = e.getRowData();
        String divideBasisStr = row.getString("dividebasis.dividebasis");
        String divideBasisValue = row.getString("dividebasisvalue");
        String caldimensionStr = row.getString("caldimension.caldimension");
        String caldimensionValue = row.getString("caldimensionvalue");
        AbstractColumnDesc col = (AbstractColumnDesc) e.getSource();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
        // Called per cell; the event source is the column, so only the two encoded value columns
        // get a custom format value.
        if ("dividebasisvalue".equals(col.getFieldKey())) {
            DynamicObject calRangeObject = row.getDynamicObject("calrange");
            if (calRangeObject != null) {
                long masterId = row.getLong("calrange.masterid");
                // 本条记录关联的核算范围是否没有分录
                Boolean emptyEntryFlag = rangeEmptyEntrysMap.getOrDefault(masterId, true);
                // Rows linked to a range that has entries show a single space instead of the
                // divide basis text; rows with no range always show it.
                if (emptyEntryFlag) {
                    e.setFormatValue(getFieldsDisplayValue(divideBasisStr, divideBasisValue, balEntityType, valueMap));
                } else {
                    e.setFormatValue(" ");
                }
            } else {
                e.setFormatValue(getFieldsDisplayValue(divideBasisStr, divideBasisValue, balEntityType, valueMap));
            }
        }
        if ("caldimensionvalue".equals(col.getFieldKey())) {
            e.setFormatValue(getFieldsDisplayValue(caldimensionStr, caldimensionValue, balEntityType, valueMap));
        }
        super.packageData(e);
    }

    private class CalculateOutCostListDataProvider extends ListDataProvider {

        @Override
        public void setListFields(List<ListField> listFields) {
            // Adds both encoded value fields to the queried fields so that getData and packageData
            // can read them from each row.
            ListField f = new ListField("caldimensionvalue");
            f.setFieldName("caldimensionvalue");
            listFields.add(f);
            ListField f1 = new ListField("dividebasisvalue");
            f1.setFieldName("dividebasisvalue");
            listFields.add(f1);
            super.setListFields(listFields);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Gathers ids from the whole page first, then loads each field's objects in one batch
            // instead of once per cell.
            DynamicObjectCollection rows = super.getData(start, limit);
            Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
            for (DynamicObject row : rows) {
                String divideBasisStr = row.getString("dividebasis.dividebasis");
                String divideBasisValue = row.getString("dividebasisvalue");
                String caldimensionStr = row.getString("caldimension.caldimension");
                String caldimensionValue = row.getString("caldimensionvalue");
                buildBaseDataIdMap(divideBasisStr, divideBasisValue, balEntityType, baseDataIdMap);
                buildBaseDataIdMap(caldimensionStr, caldimensionValue, balEntityType, baseDataIdMap);
            }
            cacheBaseDataMap(baseDataIdMap, balEntityType, valueMap);
            return rows;
        }
     }

    /**
     * fieldStr holds comma-separated cal_balance field keys, and valueStr holds groups split by
     * '&', each split by '_' and matched to fields by position. Example: fields
     * "material,warehouse", value "101_202&103_#" gives material {101,103}, warehouse {202}. '#',
     * empty parts, parts past a group's end, "assist" and non-base-data fields are skipped.
     */
    private void buildBaseDataIdMap(String fieldStr, String valueStr, MainEntityType balEntityType, Map<String, Set<Object>> baseDataIdMap) {
        if (StringUtils.isEmpty(fieldStr)) {
            return;
        }
        String[] fields = fieldStr.split(",");
        String[] singleValues = valueStr.split("&");
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            IDataEntityProperty property = balEntityType.findProperty(field);
            if (!field.equals("assist")) {
                if (property instanceof BasedataProp) {
                    for (String singleValue : singleValues) {
                        String[] values = singleValue.split("_");
                        if (i < values.length) {
                            String value = values[i];
                            if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                                if (baseDataIdMap.get(field) != null) {
                                    baseDataIdMap.get(field).add(Long.valueOf(value));
                                } else {
                                    Set<Object> set = new HashSet<>();
                                    set.add(Long.valueOf(value));
                                    baseDataIdMap.put(field, set);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each field's ids are loaded from its property's base entity, except "owner", which is loaded
     * from bos_org. All results are merged into the one id-keyed map.
     */
    private void cacheBaseDataMap(Map<String, Set<Object>> baseDataIdMap, MainEntityType balEntityType, Map<Object,DynamicObject> valueMap) {
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String field = entry.getKey();
            IDataEntityProperty property = balEntityType.findProperty(field);
            if (!field.equals("assist")) {
                if (property instanceof BasedataProp) {
                    String entity = ((BasedataProp) property).getBaseEntityId();
                    if (field.equals("owner")) {
                        entity = "bos_org";
                    }
                    valueMap.putAll(BusinessDataServiceHelper.loadFromCache(entry.getValue().toArray(), entity));
                }
            }
        }
    }


    /**
     * Builds display text: parts within a group are joined by '+' and groups by ';'. Example:
     * fields "material,warehouse", value "101_#&103" gives "<material 101 name>+<empty>;<material
     * 103 name>+<empty>", because '#' and the missing second part of "103" both render as the
     * localized empty text.
     */
    private String getFieldsDisplayValue(String fieldStr, String fieldValue, MainEntityType balEntityType, Map<Object,DynamicObject> valueMap) {
        if (StringUtils.isEmpty(fieldStr)) {
            // No field list means the whole cell shows only the localized empty text.
            return ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin");
        }
        String[] fields = fieldStr.split(",");
        String[] singleValues = fieldValue.split("&");
        StringBuilder sb = new StringBuilder();
        for (String singleValue : singleValues) {
            String[] values = singleValue.split("_");
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (i >= values.length) {
                    sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                } else {
                    String value = values[i];
                    IDataEntityProperty property = balEntityType.findProperty(field);
                    if (property instanceof BasedataProp) {
                        if (value.trim().isEmpty() || "#".equals(value)) {
                            sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                        } else {
                            // Assist values are shown as the raw id, with no lookup; an id of 0
                            // counts as empty.
                            if ("assist".equals(field)) {
                                Long id = Long.valueOf(value);
                                if (id.equals(0L)){
                                    sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                                } else {
                                    sb.append(id);
                                }
                            } else {
                                Long id = Long.valueOf(value);
                                if (id.equals(0L)){
                                    sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                                } else {
                                    String baseEntity = ((BasedataProp) property).getBaseEntityId();
                                    BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseEntity);
                                    // Uses the base entity's declared name property, falling back
                                    // to "name" when none is set.
                                    String nameFiled = dataEntityType.getNameProperty();
                                    if (StringUtils.isEmpty(nameFiled)) {
                                        nameFiled = "name";
                                    }
                                    // Ids not cached by getData are shown as the bare id;
                                    // tracknumber shows the object's number rather than its name.
                                    DynamicObject obj = valueMap.get(id);
                                    if (obj == null) {
                                        sb.append(id);
                                    } else {
                                        if ("tracknumber".equals(field)) {
                                            sb.append(obj.get("number"));
                                        } else {
                                            sb.append(obj.get(nameFiled));
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (value.trim().isEmpty() || "#".equals(value)) {
                            sb.append(ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin"));
                        } else {
                            // Non-base-data fields show the stored part as it is.
                            sb.append(value);
                        }
                    }
                }
                sb.append('+');
            }
            // Removes the '+' appended after this group's last part before closing the group with
            // ';'.
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(';');
        }
        // Drops the final ';' so groups appear only between one another.
        if (sb.length() > 0) {
            sb = sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // An optional filter string in the show parameters is parsed with QFilter.of and added
        // after the base plugin's filters.
        String filter = (String) this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null && StringUtils.isNotEmpty(filter) ) {
            e.getQFilters().add(QFilter.of(filter));
        }
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object costAccount = params.get("cus_costaccount");
        Object orgId = params.get("cus_orgId");
        // Defaults are preset only when both cost account and org are passed. They are written
        // into the matching number filter columns as strings, and other columns are left
        // unchanged.
        if(costAccount == null || orgId == null){
            return;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            switch (fieldName){
                case "costaccount.number":
                    commonFilterColumn.setDefaultValue(costAccount.toString());
                    break;
                case "calorg.number":
                    commonFilterColumn.setDefaultValue(orgId.toString());
                    break;
                default:
                    break;
            }
        }
    }
}
