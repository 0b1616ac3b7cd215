/*
 * Opens the business bills behind cal bills, taking a map from entity number to bill ids and
 * opening one tab per entity. Bills that have no business bill are gathered into a single tip,
 * using the bill numbers from the third argument, which is keyed by entity and bill id.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开核算单据对应的业务单据
 */
public class ShowBizBillHelper {

    /**
     * 按业务单据实体打开业务单据：一张时打开单据（查看），多张时打开该实体的列表；
     * 没有业务单据的（实体或单据 id 为空）按“实体#单据id”取其核算单据编号提示
     */
    public static void showForms(Map<String, Set<Object>> entityToBillIds, IFormView view, Map<String, String> entityIdToBillno) {
        List<String> noBizBills = new ArrayList<>(4);
        for (Map.Entry<String, Set<Object>> entry : entityToBillIds.entrySet()) {
            String entity = entry.getKey();
            // The ids are split per entity into bills that can be opened and bills that have no
            // business bill.
            List<Object> billIds = new ArrayList<>(entry.getValue().size());
            for (Object billId : entry.getValue()) {
                // A blank entity, a null id or an id whose text is 0 means there is no business
                // bill; an empty entity with id 0 is looked up as "#0".
                if (StringUtils.isBlank(entity) || billId == null || "0".equals(billId.toString())) {
                    noBizBills.add(entityIdToBillno.get(entity + "#" + billId));
                } else {
                    billIds.add(billId);
                }
            }
            // One id opens the bill itself in view mode, several ids open the entity's list
            // filtered to those ids, and no ids open nothing.
            if (billIds.size() == 1) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId(entity);
                param.setPkId(billIds.get(0));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(param);
            } else if (billIds.size() > 1) {
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId(entity);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", billIds));
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(param);
            }
        }
        // After every tab is opened, a single tip lists each bill without a business bill, joined
        // by a full-width comma.
        if (!noBizBills.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("以下单据没有关联的业务单据：%s",
                    "ShowBizBillHelper_0", "fi-cal-common"), String.join("，", noBizBills)));
        }
    }
}
