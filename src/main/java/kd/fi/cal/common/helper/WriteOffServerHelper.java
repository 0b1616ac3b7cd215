/*
 * Maps a write-off record entity number to the one to open for an org, based on the org's
 * usecalwriteoff parameter.
 */
package kd.fi.cal.common.helper;

/**
 * 核销记录：组织启用了存货核算核销（应用参数 usecalwriteoff）时联查存货核算的采购/销售核销记录，否则联查应付/应收的核销记录
 */
public class WriteOffServerHelper {

    /**
     * 组织要联查的核销记录实体：ap_verifyrecord → cal_purwfrecord，ar_verifyrecord → cal_salwfrecord（启用存货核算核销时）
     */
    public static String getNewRecordEntityNum(Long orgId, String entityNum) {
        // A missing or non-Boolean parameter counts as off and returns the input unchanged.
        if (!Boolean.TRUE.equals(ParamsHelper.getAppParam(orgId, "usecalwriteoff"))) {
            return entityNum;
        }
        // Any entity number other than these two is returned as given.
        return "ap_verifyrecord".equals(entityNum) ? "cal_purwfrecord" : "ar_verifyrecord".equals(entityNum) ? "cal_salwfrecord" : entityNum;
    }
}
