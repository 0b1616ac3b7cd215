/*
 * Writes voucher state onto cost records with one batched UPDATE per call on the cost-accounting
 * database route. Type "1" sets the flag to "1" and stores the voucher id and number. Any other
 * type resets them to "0", 0 and a single space. An empty id set sends an empty batch.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 凭证反写服务（fi/cal VoucherWriteBackService）：财务凭证生成或删除后，把凭证记到成本记录上或从成本记录上清掉
 */
public class VoucherWriteBackServiceImpl {

    private static final String CREATE_VOUCHER = "1";

    private static final String SQL = "update t_cal_calcostrecord set fisfivoucher = ?, ffivoucherid = ?, ffivoucherno = ? where fid = ?";

    /**
     * @param type      "1" 生成凭证：成本记录记上凭证 id 与凭证号，标记已生成财务凭证；"2" 删除凭证：清掉凭证与标记
     * @param recordIds 成本记录 id
     * @param voucherId 凭证 id
     * @param voucherNo 凭证号
     */
    public void costRecordWriteBack(String type, Set<Long> recordIds, Long voucherId, String voucherNo) {
        boolean create = CREATE_VOUCHER.equals(type);
        List<Object[]> params = new ArrayList<>(recordIds.size());
        for (Long recordId : recordIds) {
            // Any type other than "1" clears the fields; voucherId and voucherNo are then not
            // used.
            params.add(create ? new Object[] {"1", voucherId, voucherNo, recordId} : new Object[] {"0", 0L, " ", recordId});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), SQL, params);
    }
}
