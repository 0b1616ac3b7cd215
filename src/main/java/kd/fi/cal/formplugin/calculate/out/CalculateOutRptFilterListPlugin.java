/*
 * Rewrites list filters on the divide basis value so that names or numbers typed by the user match
 * stored values, which hold ids joined by '_'. setFilter first sets divFields from any dividebasis
 * filter, keeping the storageorgunit,warehouse default otherwise. For each top-level or nested
 * dividebasisvalue filter, replaceDivCalDimIdFilter groups the typed parts by field, queries base
 * data by number and name, and replaces the filter's value and operator in place. Filters without
 * text values get extra conditions for the '#' and blank placeholders.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 月末结转成本单 筛选条件 划分依据特殊处理
 */
public class CalculateOutRptFilterListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CalculateOutRptFilterListPlugin.class);

    // 需要处理的基础资料字段
    private String[] divFields = {"storageorgunit", "warehouse"};

    /**
     * Filters are changed in place. After a top-level divide value filter that uses "is not null",
     * the method returns at once, so later filters are not visited; within each filter, only the
     * first nested divide value condition is rewritten.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        setDivFields(qFilters); // 设置划分依据
        // 将划分依据值过滤条件中的名称/编码替换为id
        for (QFilter qFilter : qFilters) {
            if ("dividebasisvalue".equals(qFilter.getProperty())) {
                QFilter divValueFilter = qFilter;
                replaceDivCalDimIdFilter(divValueFilter);
                // 使用了is not null; 避免出现再次出现多了一个条件
                if (divValueFilter.getCP().equalsIgnoreCase("is not null")) {
                    return;
                }
            }
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter curFilter = nest.getFilter();
                if ("dividebasisvalue".equals(curFilter.getProperty())) {
                    replaceDivCalDimIdFilter(curFilter);
                    break;
                }
            }
        }
    }

    /**
     * Only text values are turned into ids; any other value falls through to the is-not-null and
     * empty handling at the end.
     */
    private void replaceDivCalDimIdFilter(QFilter divValueFilter) {
        if (divValueFilter == null) {
            return;
        }
        Object value = divValueFilter.getValue();
        List<String> divValues = new ArrayList<>(16);
        Object firstValue = value;
        // 单个值就是字符串，多个值是List列表
        if (value instanceof List) {
            divValues = (List<String>) value;
            if (divValues.size() > 0) { // 避免异常
                firstValue = divValues.get(0);
            }
        } else if (value instanceof String) {
            divValues.add((String) value);
        }
        // divValues cannot be empty inside this branch, because firstValue is a String only when
        // the value was a String or a non-empty list; divValues.get(0) below relies on that.
        if (firstValue != null && firstValue instanceof String) { // 过滤条件值为名称/编码
            // 获取用户录入的划分依据，按字段分组
            Map<String, Set<String>> divFieldValuesMap = getDivFieldValuesMap(divFields, divValues);
            // 获取需要的基础资料id
            Map<String, Map<String, String>> divFieldNameOrNumberIdMap =
                    getDivNameOrNumberIdMap(divValueFilter, divFieldValuesMap);
            List<String> dbDivValues = new ArrayList<>(16);
            boolean isLike = divValueFilter.getCP().toLowerCase().contains("like"); // 是否like类型查询
            for (String divValue : divValues) {
                if (StringUtils.isEmpty(divValue)) {
                    continue;
                }
                // Strips one leading and one trailing '%' for like filters. Example: "%WH01%"
                // becomes "WH01" before lookup.
                int index = divValue.lastIndexOf("%");
                int firstIndex = divValue.indexOf("%");
                boolean isLastLike = index == divValue.length() - 1; // 是否以%结尾
                boolean isFirstLike = firstIndex == 0;
                // 移除like的%，提取出真正的值
                if (isLike && isLastLike) {
                    divValue = divValue.substring(0, index);
                }
                if (isLike && isFirstLike) {
                    divValue = divValue.substring(1, divValue.length());
                }
                if (StringUtils.isEmpty(divValue)) {
                    continue;
                }
                // When the part count equals divFields, each part is mapped to its own field's id.
                // Example: "OrgA+WH01" becomes "1001_2002". Otherwise the whole value is looked up
                // in each field's map; once replaced, later fields look up the id text instead.
                String[] splitValues = divValue.split("\\+");
                boolean equalSize = divFields.length == splitValues.length;
                // 进行一一映射
                for (int i = 0; i < divFields.length; i++) {
                    String divField = divFields[i];
                    // 拿到每个字段和ID的映射
                    Map<String, String> nameOrNumberIdMap = divFieldNameOrNumberIdMap.get(divField);
                    if (nameOrNumberIdMap == null || nameOrNumberIdMap.isEmpty()) {
                        continue;
                    }
                    // 两边长度一致 说明本来应该就录入了和字段对应的值
                    if (equalSize) {
                        splitValues[i] = nameOrNumberIdMap.getOrDefault(splitValues[i], splitValues[i]);
                    } else { // 否则直接取整个值做替换
                        String fieldId = nameOrNumberIdMap.get(divValue);
                        if (fieldId != null) {
                            divValue = fieldId;
                        }
                    }
                }
                if (equalSize) {
                    divValue = String.join("_", splitValues);
                }
                dbDivValues.add(divValue);
                // For non-like filters both "v" and "v_" are added so the value also matches
                // stored values that have a trailing '_'; this always gives at least two values,
                // so "=" turns into "in".
                if (!isLike) { // like这里不要补上以_结尾的id
                    String divValue1 = divValue + "_";
                    dbDivValues.add(divValue1);
                }
            }
            Object filterValue = dbDivValues;
            // A single value stays a plain string so like and "=" keep working. With several
            // values, "=" and "!=" or "<>" change to "in" and "not in", while other operators keep
            // the list unchanged.
            if (dbDivValues.size() == 1) { // 单个值按照字符串计算
                filterValue = dbDivValues.get(0);
            } else if (dbDivValues.size() > 1) { // 多个值时转为IN查询
                if (divValueFilter.getCP().equals("=")) {
                    divValueFilter.__setCP("in");
                } else if (divValueFilter.getCP().equals("!=") || divValueFilter.getCP().equals("<>")) {
                    divValueFilter.__setCP("not in");
                }
            }
            divValueFilter.__setValue(filterValue); // 设置过滤条件值
            String filterValue0 = divValues.get(0);
            // 使用了like 补充以_结尾的过滤条件
            if (isLike && filterValue0.startsWith("%") && !filterValue0.endsWith("%")) {
                divValueFilter.or("dividebasisvalue", "like", "%" + filterValue + "_");
            }
            return;
        }
        // "is not null" also excludes the '#' and single-space placeholders, and an empty-value
        // filter also accepts '#'.
        if (divValueFilter.getCP().equalsIgnoreCase("is not null")) { // 值不为空
            divValueFilter.and("dividebasisvalue", "!=", "#");
            // 兼容存在空格
            divValueFilter.and("dividebasisvalue", "!=", " ");
        } else if (firstValue instanceof QEmptyValue) {
            // 值为空的时候 加上 或#
            divValueFilter.or("dividebasisvalue", "=", "#");
        }
    }

    /**
     * Returns, per divide field, a map from number and from name to id. Each base-data field of
     * cal_costrecord_subentity gets two queries that use the user's operator, one on number and
     * one on name; every row is tagged with its field key, and both are read as one dataset.
     */
    private Map<String, Map<String, String>> getDivNameOrNumberIdMap(QFilter divValueFilter,
            Map<String, Set<String>> divFieldValuesMap) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        Map<String, Map<String, String>> divFieldNameOrNumberIdMap = new HashMap<>(16);
        List<OrmInput> inputs = new ArrayList<>(16);
        // Field order must match the select list below: name, id, number, then the constant
        // fieldKey column.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("name", DataType.StringType),
                new Field("id", DataType.LongType), new Field("number", DataType.StringType),
                new Field("fieldKey", DataType.StringType)});
        for (Map.Entry<String, Set<String>> divFieldValuesEntry : divFieldValuesMap.entrySet()) {
            String fieldKey = divFieldValuesEntry.getKey();
            IDataEntityProperty property = entityType.findProperty(fieldKey);
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            BasedataProp baseProp = (BasedataProp) property;
            String baseEntityId = baseProp.getBaseEntityId();
            String numberProp = baseProp.getNumberProp();
            String nameProp = "name"; // 获取名称
            Object filterValueObj = divFieldValuesEntry.getValue();
            // A single value is passed as a scalar so operators such as "=" or like compare
            // against one value; several values are passed as the set.
            if (divFieldValuesEntry.getValue().size() == 1) {
                filterValueObj = divFieldValuesEntry.getValue().iterator().next();
            }
            QFilter numberFilter = new QFilter(numberProp, divValueFilter.getCP(), filterValueObj);
            QFilter nameFilter = new QFilter(nameProp, divValueFilter.getCP(), filterValueObj);
            // 只查询需要的字段
            String selectFields = nameProp + ",id," + numberProp + ",'" + fieldKey + "' as fieldKey";
            OrmInput numberInput =
                    new OrmInput(this.getClass().getName(), baseEntityId, selectFields, new QFilter[]{numberFilter},
                            rowMeta);
            inputs.add(numberInput);
            OrmInput nameInput = new OrmInput(this.getClass().getName(), baseEntityId, selectFields,
                    new QFilter[]{nameFilter}, rowMeta);
            inputs.add(nameInput);
        }
        if (inputs.size() > 0) {
            try (DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]))) {
                for (Row row : dataSet) {
                    Map<String, String> nameOrNumberIdMap = divFieldNameOrNumberIdMap.computeIfAbsent(
                            row.getString("fieldKey"), k -> new HashMap<>(16));
                    // The number is stored first, so a name that has the same text as a number
                    // overwrites that entry, and later rows overwrite earlier ones.
                    nameOrNumberIdMap.put(row.getString("number"), row.getString("id"));
                    nameOrNumberIdMap.put(row.getString("name"), row.getString("id"));
                }
            }
        }
        return divFieldNameOrNumberIdMap;
    }

    /**
     * Groups typed values by divide field using the '+'-separated parts. Example: "OrgA+WH01"
     * gives storageorgunit {OrgA}, warehouse {WH01}. A lone "WH01" is added to every field,
     * because it may belong to any of them, and all lone values are queried together.
     */
    private Map<String, Set<String>> getDivFieldValuesMap(String[] divFields, List<String> divValues) {
        Map<String, Set<String>> divFieldValuesMap = new HashMap<>(16);
        for (String divValue : divValues) {
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(divValue)) {
                continue;
            }
            String[] splitValue = divValue.split("\\+");
            int length = Math.min(divFields.length, splitValue.length);
            if (length < 1) {
                continue;
            }
            if (length == 1) { // 单个值对每个划分依据字段都适用，整合到一起批量查询
                for (int j = 0; j < divFields.length; j++) {
                    String divField = divFields[j];
                    Set<String> fieldValues = divFieldValuesMap.computeIfAbsent(divField, k -> new HashSet<>(16));
                    String fieldValue = splitValue.length == 1 ? splitValue[0] : splitValue[j];
                    fieldValues.add(fieldValue);
                }
                continue;
            }
            for (int j = 0; j < length; j++) {
                String divField = divFields[j];
                Set<String> fieldValues = divFieldValuesMap.computeIfAbsent(divField, k -> new HashSet<>(16));
                fieldValues.add(splitValue[j]);
            }
        }
        return divFieldValuesMap;
    }

    /**
     * 根据过滤条件中的划分依据确定划分字段
     */
    private void setDivFields(List<QFilter> qFilters) {
        // Takes the first filter on a "dividebasis."-prefixed property, copies it so the user's
        // filter is unchanged, and queries cal_bd_dividebasis for the comma-separated field list
        // that replaces divFields. Any error is only logged at info level and the current fields
        // are kept; divFields persists between calls.
        try {
            QFilter divValueFilter = null;
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if (property != null && property.contains("dividebasis.")) {
                    divValueFilter = qFilter.copy();
                    divValueFilter.__setProperty(property.replace("dividebasis.", ""));
                    break;
                }
            }
            if (divValueFilter == null) {
                return;
            }
            DynamicObject divDyc =
                    QueryServiceHelper.queryOne("cal_bd_dividebasis", "dividebasis", divValueFilter.toArray());
            if (divDyc == null) {
                return;
            }
            String divStr = divDyc.getString("dividebasis");
            divFields = divStr.split(",");
        }  catch (Throwable e) {
            logger.info("解析录入的划分依据基础资料错误，不影响功能");
        }
    }
}
