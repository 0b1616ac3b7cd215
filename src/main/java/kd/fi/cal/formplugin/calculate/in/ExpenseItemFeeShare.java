/*
 * Allocates expense-item fees onto cost record entries and turns each allocation into database
 * writes. For each share record, shareCostRecord picks one route from the account type, the
 * standard-cost flag and the write-back setting. It either makes a standard cost difference bill,
 * makes an actual cost adjustment bill, or adds the fee straight into the cost record entry. It
 * queues the result in the inherited updateParams rather than writing. updateSqlOp later flushes
 * everything that was queued, in a fixed order, using the shared feeSharePrepare and
 * feeShareRelation state.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 费用分摊
 */
public class ExpenseItemFeeShare extends FeeShareCommonAlgo {

    /**
     * Read once when the instance is created; updateBalanceAmt uses it to choose between
     * collecting cost record ids for the new balance model and recalculating the old daily
     * balance.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    @Override
    public void prepareFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap, FeeShareRelation feeShareRelation, List<DynamicObject> asstBills) {
        super.prepareFeeShare(feeSharePrepare, matchAndAsstAccountMap, feeShareRelation, asstBills);
        // After the common preparation, the asstCostRecordEntryIdMap entry of the match map is
        // passed on so feeSharePrepare can fill its dynamic fields for these expense bills.
        feeSharePrepare.dynamicField((Map)matchAndAsstAccountMap.get("asstCostRecordEntryIdMap"), feeShareRelation, asstBills);
    }

    /**
     * Called once per share record with the amount allocated to the current expense entry. Every
     * route adds asstshareCost to the entry's total-share queue and to the estimated-cost
     * adjustment handling. Only the write-back route also increases the entry's fee.
     */
    @Override
    public void shareCostRecord(BigDecimal asstshareCost, BigDecimal mainShareCost, BigDecimal pageShareCost, DynamicObject shareRecord) {
        DynamicObject asstBill = feeShareRelation.getAsstBill();
        DynamicObject asstBillParent = feeShareRelation.getAsstParentObj();
        DynamicObject mainBillParent = feeShareRelation.getMainParentObj();
        long asstBillId = asstBill.getLong("id");
        long shareId = shareRecord.getLong("id");
        long supplierId = mainBillParent.getLong("asstact.id");
        String accountType = asstBill.getString("accounttype");
        // 已有分摊记录时标记归集档已分摊
        updateCostIsallocate(asstBillId);
        // A standard-cost account type never reaches the write-back decision below; it only gets a
        // fee-difference standard cost difference bill.
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            // 标准成本 生成标准成本差异单
            updateParams.createStdCostDiffBill(feeShareRelation, asstshareCost, shareId, supplierId, feeSharePrepare, false, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue());
            updateParams.addTotalShareFee(shareId, asstBillId, asstshareCost);
        } else {
            boolean enablestandardcost = asstBillParent.getDynamicObject("costaccount").getBoolean("enablestandardcost");
            // A cost account with standard cost enabled gets an extra fee-difference adjustment
            // bill, and then still goes through the actual-cost write-back decision.
            if (enablestandardcost) {
                //启用标准成本 生成费用差异成本调整单
                updateParams.createCostAdjustBill(feeShareRelation, asstshareCost, shareId,supplierId,feeSharePrepare,false,CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue());
            }
            Date mainBillDate = mainBillParent.getDate("bookdate");
            Long calOrgId = asstBillParent.getDynamicObject("calorg").getLong("id");
            String writeBackMessage = (String) ParamsHelper.getAppParam(calOrgId, "issameperiodwriteback");
            // An unset issameperiodwriteback parameter is treated as "A".
            if (writeBackMessage == null) {
                writeBackMessage = "A";
            }
            // Defaults to making an adjustment bill. Only setting "A" with the expense bill and
            // the main bill's book date in the same period consults isUpdateCostAjust. For
            // example, a parameter value of "B" always produces an actual cost adjustment bill.
            boolean nowriteBack = true;
            if ("A".equals(writeBackMessage) && PeriodHelper.isSamePeriod(asstBillParent, mainBillDate)) {
                nowriteBack = isUpdateCostAjust(asstBillParent, asstBill);
            }
            if (nowriteBack) {
                // 不回写归集档，生成实际成本调整单
                updateParams.createCostAdjustBill(feeShareRelation, asstshareCost, shareId,supplierId,feeSharePrepare,false,CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
                updateParams.addTotalShareFee(shareId, asstBillId, asstshareCost);
            } else {
                // 更新成本归集记录
                long costTypeId = asstBillParent.getDynamicObject("costaccount").getLong("costtype_id");
                long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
                // The returned amount, not asstshareCost, is what gets added to the entry's fee
                // and recorded in the verification detail.
                BigDecimal substractAmt = updateParams.addCostRecordDetailList(feeSharePrepare, asstBill, asstshareCost,feeShareRelation,costTypeId,costAccountId);
                updateParams.addRecordFeeParams(asstBillId, substractAmt);
                // Entries added to this set drive the later detail insert, unit-fee recalculation
                // and balance update.
                updateParams.setRecordFeeEntryIdSet(asstBillId);
                updateParams.addVerifyRecordDetailList(feeShareRelation, substractAmt, asstshareCost, shareId);
            }
        }
        // 累计分摊金额，处理暂估成本调整单和标准成本差异单
        updateParams.addRecordTotalParams(asstshareCost, asstBillId);
        // The later of the main and expense bills' business dates and book dates become the dates
        // of the estimated-cost adjustment and difference bills built below.
        Date maxDate = updateParams.getMaxDateFromMainAsstBill(feeShareRelation.getMainParentObj(), feeShareRelation.getAsstParentObj(),"bizdate");
        Date maxBookDate =updateParams.getMaxDateFromMainAsstBill(feeShareRelation.getMainParentObj(), feeShareRelation.getAsstParentObj(),"bookdate");
        Map<String, Object> adjustBillMap = FeeShareHelper.multiCostEstCostAdjust(feeSharePrepare.getMultiCostEstCostAdjust(),maxDate,maxBookDate,asstBillId,shareId,supplierId);
        updateParams.addFeeShareParams(adjustBillMap);
        Map<String, Object> stdCostDiffBillMap = FeeShareHelper.multiCostEstStdCostDiffBill(feeSharePrepare.getMultiCostEstStdCostDiffBill(),maxDate,maxBookDate,asstBillId,shareId,supplierId);
        updateParams.addFeeShareStdCostDiffBillParams(stdCostDiffBillMap);

    }



    /**
     * Order matters. Bills are saved and audited first, so an audit failure throws before any cost
     * record changes. Entry fees are incremented before updateCostRecordUnitField reads them back,
     * so the unit fee reflects the new fee. Balances are updated after the entry changes.
     */
    @Override
    public void updateSqlOp(FeeSharePrepare feeSharePrepare) {
        updateCostEstCostAdjustBill();
        updateCostEstStdCostDiffBill();
        updateCostRecord();
        updateCostIsallocate();
        updateCostRecordDetail();
        updateCostRecordUnitField();
        updateBalanceAmt(feeSharePrepare);
        createCostAdjust();
        createStdCostDiffBill();
        createTotalShareFee();
        createShareRecoerd();
        updaetFinapBill(feeSharePrepare);
    }

    // 更新执行分摊后的页面合计分摊数
    private void createTotalShareFee() {
        // Filled by addTotalShareFee on the standard-cost and adjustment-bill routes; the whole
        // list is written in one save call.
        List<DynamicObject> totalSharefeeList = updateParams.getTotalSharefeeList();
        if (totalSharefeeList.isEmpty()) {
            return;
        }
        DynamicObject[] totalSharefeeArray = new DynamicObject[totalSharefeeList.size()];
        totalSharefeeList.toArray(totalSharefeeArray);
        SaveServiceHelper.save(totalSharefeeArray);
    }

    /**
     * Uses the entry ids that received a fee write-back. The new balance model only adds the
     * owning cost record header ids to the success set. The old model recalculates balances with
     * source FEE_DIVIDE, and only when the daily balance parameter is on.
     */
    private void updateBalanceAmt(FeeSharePrepare feeSharePrepare) {
        Set<Long> recordFeeEntryIdSet = updateParams.getRecordFeeEntryIdSet();
        // 如果是新余额表 单据
        if(isNewBalance){
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id", new QFilter("entry.id", "in", recordFeeEntryIdSet).toArray(), null);
            // The data set is closed in finally, so an exception while reading rows does not leave
            // it open.
            try {
                for (Row row : dataSet) {
                    feeSharePrepare.getSuccAssBillIds().add(row.getLong("id"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        // 如果是老余额表
        else {
            if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
                BalanceCalculator calculator = new BalanceCalculator();
                calculator.updateBalance4Others(recordFeeEntryIdSet.toArray(new Object[recordFeeEntryIdSet.size()]), BalanceSourceEnum.FEE_DIVIDE);
            }
        }
    }

    /**
     * 更新成本归集记录单价
     */
    private void updateCostRecordUnitField() {
        // Reads fee and base quantity back from the database, so it sees the increments made
        // earlier by updateCostRecord.
        Set<Long> successCostRecord = updateParams.getRecordFeeEntryIdSet();
        DynamicObjectCollection costRecordCollection = QueryServiceHelper.query("cal_costrecord", "id,localcurrency.amtprecision,entry.id,entry.baseqty,entry.fee,entry.unitactualcost",
                new QFilter("entry.id", "in", successCostRecord).toArray());
        if (costRecordCollection.isEmpty()) {
            return;
        }
        List<Object[]> costRecordObjList = new ArrayList<>();
        for (DynamicObject costRecord : costRecordCollection) {
            BigDecimal unitActualcost = costRecord.getBigDecimal("entry.unitactualcost");
            // A negative unit actual cost aborts with an exception, so the remaining steps of
            // updateSqlOp do not run.
            if (unitActualcost.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("分摊后单位实际成本为负数", "FeeShareVerifyTask_12", "fi-cal-formplugin"));
            }
            //精度
            int amtprecision = 10;
            BigDecimal fee = costRecord.getBigDecimal("entry.fee");
            BigDecimal baseQty = costRecord.getBigDecimal("entry.baseqty");
            // Scale 10 with rounding mode 4 (half up). For example, fee 100 and base quantity 3
            // give 33.3333333333. A zero base quantity makes divide throw ArithmeticException.
            BigDecimal unitFee = fee.divide(baseQty, amtprecision, 4);
            // The element order is the unit fee followed by the entry id, matching the two
            // placeholders of the update SQL.
            Object[] costRecordObj = new Object[]{unitFee, costRecord.getLong("entry.id")};
            costRecordObjList.add(costRecordObj);
        }
        DB.executeBatch(getCalDBRouteKey(), getCostRecordUpdateUnitFieldSql(), costRecordObjList);
    }

    private String getCostRecordUpdateUnitFieldSql() {
        return " update t_cal_calcostrecordentry set  funitfee = ? where fentryid = ?";
    }

    /**
     * 更新成本归集明细记录
     */
    private void updateCostRecordDetail() {
        Set<Long> recordFeeEntryIdSet = updateParams.getRecordFeeEntryIdSet();
        //假如归集档没有被处理，那么直接退出
        if (recordFeeEntryIdSet.isEmpty()) {
            return;
        }
        List<Object[]> costRecordDetailList = updateParams.getCostRecordDetailList();
        // The detail rows are inserted before the detail unit actual cost and cost element sources
        // are recalculated, because both recalculations work from the entries in the set.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), FeeShareHelper.getAddCostRecordDetailSql(), costRecordDetailList);
        FeeShareHelper.caculateDetailUnitActual(recordFeeEntryIdSet);
        //更新成本要素来源成本归集
        CostElementHelper.calCostpricesourceRecordCost(recordFeeEntryIdSet.toArray(new Long[recordFeeEntryIdSet.size()]),"ExpenseItemFeeShare");
    }

    /**
     * 更新归集档已分摊字段
     */
    private void updateCostIsallocate() {
        List<Object[]> isallocate = updateParams.getIsallocate();
        if (isallocate.isEmpty()) {
            return;
        }
        // Each parameter array holds one entry id, as queued by updateCostIsallocate(long).
        DB.executeBatch(getCalDBRouteKey(), "update T_CAL_CALCOSTRECORDENTRY set fisallocate=1 where fentryid = ?", isallocate);
    }

    /**
     * 更新归集档分摊金额
     */
    private void updateCostRecord() {
        // Both updates add to the stored values rather than overwriting them, so running them
        // twice for the same queue would double the amounts. ftotalsharefee grows by every
        // allocated amount, while ffee grows only on the write-back route.
        List<Object[]> recordTotalParams = updateParams.getRecordTotalParams();
        if (!recordTotalParams.isEmpty()) {
            DB.executeBatch(getCalDBRouteKey(), getCostRecordUpdateSql(), recordTotalParams);
        }
        List<Object[]> recordFeeParams = updateParams.getRecordFeeParams();
        if (!recordFeeParams.isEmpty()) {
            DB.executeBatch(getCalDBRouteKey(), getCostRecordFeeUpdateSql(), recordFeeParams);
        }
    }

    private String getCostRecordFeeUpdateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" ffee = ffee + ?  ");
        sql.append(" where fentryid = ? ");
        return sql.toString();
    }

    private String getCostRecordUpdateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" ftotalsharefee = ftotalsharefee + ? ");
        sql.append(" where fentryid = ? ");
        return sql.toString();
    }

    /**
     * Most batch updates in this class use this route, while the detail insert uses
     * CommonUtils.getCalDBRouteKey().
     */
    protected DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }

    /**
     * 更新成本调整单
     */
    private void updateCostEstCostAdjustBill() {
        // Saves the estimated-cost adjustment bills and the fee-share adjustment bills. It then
        // reloads the fee-share bills by id, audits them with the serialized detail params and
        // ishasright, and passes their ids to dealOutAdjustSet.
        List<DynamicObject> costEstAdjustBillArray = updateParams.getCostEstAdjustBillArray();
        List<DynamicObject> feeShareAdjustBillArray = updateParams.getFeeShareAdjustBillArray();
        // The guard checks only the estimated-cost list; when that list is empty, the fee-share
        // list is not saved either.
        if (costEstAdjustBillArray.size() == 0) {
            return;
        }
        SaveServiceHelper.save(costEstAdjustBillArray.toArray(new DynamicObject[costEstAdjustBillArray.size()]));
        SaveServiceHelper.save(feeShareAdjustBillArray.toArray(new DynamicObject[feeShareAdjustBillArray.size()]));
        // 获取费用分摊生成成本调整单
        Set<Long> set = new HashSet<>(feeShareAdjustBillArray.size());
        for (DynamicObject info: feeShareAdjustBillArray){
            set.add(info.getLong("id"));
        }
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(set.toArray(), MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
        List<CostAdjustDetailParams> paramsList = updateParams.getParamsList();
        OperateOption option = OperateOption.create();
        String params = SerializationUtils.toJsonString(paramsList);
        option.setVariableValue("CostAdjustDetailParms",params);
        option.setVariableValue("ishasright","true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, option);
        // On failure, each error message and then the result message are appended after the
        // prefix, and the exception stops the rest of updateSqlOp.
        if (!result.isSuccess()){
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append(ResManager.loadKDString("成本调整单审核失败：", "FeeShareVerifyTask_11", "fi-cal-formplugin"));
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (errors != null && !errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    errorInfo.append(operror.getMessage());
                }
            }
            errorInfo.append(result.getMessage());
            throw new KDBizException(errorInfo.toString());
        }
        PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
        prevCostAdjustProcessHelper.dealOutAdjustSet(set);
    }

    /**
     * 更新标准成本差异单
     */
    private void updateCostEstStdCostDiffBill() {
        // Follows the same save, reload, audit and throw sequence as the adjustment bill method,
        // but for standard cost difference bills, and without the dealOutAdjustSet step
        // afterwards.
        List<DynamicObject> costEstAdjustBillArray = updateParams.getCostEstStdcostDiffBillArray();
        List<DynamicObject> feeShareAdjustBillArray = updateParams.getFeeShareStdCostDiffBillArray();
        if (costEstAdjustBillArray.size() == 0) {
            return;
        }
        SaveServiceHelper.save(costEstAdjustBillArray.toArray(new DynamicObject[costEstAdjustBillArray.size()]));
        SaveServiceHelper.save(feeShareAdjustBillArray.toArray(new DynamicObject[feeShareAdjustBillArray.size()]));
        // 获取费用分摊生成标准成本差异单
        Set<Long> set = new HashSet<>(feeShareAdjustBillArray.size());
        for (DynamicObject info: feeShareAdjustBillArray){
            set.add(info.getLong("id"));
        }
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(set.toArray(), MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill"));
        List<CostAdjustDetailParams> paramsList = updateParams.getParamsStdCostDiffBillList();
        OperateOption option = OperateOption.create();
        String params = SerializationUtils.toJsonString(paramsList);
        option.setVariableValue("CostAdjustDetailParms",params);
        option.setVariableValue("ishasright","true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", costAdjusts, option);
        if (!result.isSuccess()){
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append(ResManager.loadKDString("成本调整单审核失败：", "FeeShareVerifyTask_11", "fi-cal-formplugin"));
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (errors != null && !errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    errorInfo.append(operror.getMessage());
                }
            }
            errorInfo.append(result.getMessage());
            throw new KDBizException(errorInfo.toString());
        }
    }

    /**
     * 判断费用是否不回写归集档而生成成本调整单
     * @param asstParentBill 费用单
     * @param asstBill 费用单据体
     * @return 判断结果
     */
    private boolean isUpdateCostAjust(DynamicObject asstParentBill, DynamicObject asstBill) {
        // Returns true (make an adjustment bill instead of writing back) when any one condition
        // holds. The conditions are a business date before the period date kept for the cost
        // account, a moving-average or FIN_FOUT account type, or a bill already marked isvoucher.
        // For example, a business date one day before beginDate returns true.
        Date bizDate = asstParentBill.getDate("bizdate");
        Date beginDate = (Date) feeSharePrepare.getOrgIdMaxPeriodsDate().get(asstParentBill.getDynamicObject("costaccount").getLong("id"));
        boolean isCher = asstParentBill.getBoolean("isvoucher");
        boolean realTime = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(asstBill.getString("accounttype"))
                || AccountTypeEnum.FIN_FOUT.getValue().equals(asstBill.getString("accounttype"));
        // beginDate is taken from a map keyed by cost account id; a missing key leaves it null,
        // and compareTo then throws NullPointerException.
        boolean bizDateFlag = bizDate.compareTo(beginDate) < 0;
        return bizDateFlag || realTime || isCher;
    }

    /**
     * 记录需标记已分摊的归集档分录
     */
    private void updateCostIsallocate(long asstBillId) {
        // The verified-entry set is keyed by entry id, so only entries already known to it are
        // queued for marking.
        boolean existFeeShareRecord = this.feeSharePrepare.getVerCalEntryIdSet().contains(asstBillId);
        if (existFeeShareRecord){
            Object[] asstBillIdObj = {asstBillId};
            this.updateParams.addIsallocate(asstBillIdObj);
        }
    }
}
