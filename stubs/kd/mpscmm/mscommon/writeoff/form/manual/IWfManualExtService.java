// Stand-in for the supply-chain write-off framework (mpscmm): the extension a manual write-off form's plug-in offers to it.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

public interface IWfManualExtService {
    /** Adds the filters of the bills of one side (entry key entry_a/entry_b) to load; pageDataMap holds "model" and "view". */
    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap);

    /** Adjusts the values of the rows to create in an entry. */
    void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String entryKey);
}
