/*
 * Shares one payable entry's fee (the main bill) across a list of cost-record entries (the
 * assisted bills) and gathers the results for saving. prepareFeeShare must run first. It fills the
 * shared fields, which hold the share model built from the main amounts, the relation object and a
 * fresh FeeShareUpdateParams. excuteFeeShare then builds one share record with a main line, and
 * for each assisted bill adds one line. It works out that bill's share and passes it to
 * shareCostRecord, then does the same for every non-main-account cost record that has the same
 * calentryid. The remaining helpers save what updateParams collected: share records, cost
 * adjustment bills and standard cost difference bills, each audited after saving, plus the ids of
 * main entries that were shared.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 费用分摊通用算法
 *
 */
public abstract class FeeShareCommonAlgo implements FeeShareAlgorithm {
    /**
     * Settings for the whole run: share standard, exchange helper, share date, share currency,
     * calc org, per-account flags and expense item sets. It is replaced on each prepareFeeShare
     * call.
     */
    protected FeeSharePrepare feeSharePrepare;
    /**
     * Built from the main bill's totals and asstBills. It returns each assisted bill's share by
     * that bill's id, both in the main currency and in the share currency, with and without tax.
     */
    protected AmtShareModel sharemodel;
    /**
     * Keeps pointing at the main bill and its parent. Its assisted-bill side is changed on each
     * loop step by setAsstBill and asstShareRelation, so it always describes the bill currently
     * being shared.
     */
    protected FeeShareRelation feeShareRelation;
    protected List<DynamicObject> asstBills;
    /**
     * Cost records of non-main accounts. A record belongs to an assisted bill when one of its
     * "entry" rows has the same calentryid.
     */
    protected List<DynamicObject> asstUnMainAccount;
    /**
     * Collects share records, detail records, adjustment bills and finap params for one main
     * entry. It is created fresh in prepareFeeShare, so nothing carries over from the previous
     * main bill.
     */
    protected FeeShareUpdateParams updateParams;

    @Override
    public void prepareFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap, FeeShareRelation feeShareRelation, List<DynamicObject> asstBills) {
        this.feeSharePrepare = feeSharePrepare;
        this.asstBills = asstBills;
        // The parameter is passed here, not the field, because this.feeShareRelation is only
        // assigned on the next line.
        this.sharemodel = getAmtShareModel(feeShareRelation, asstBills, feeSharePrepare);
        this.feeShareRelation = feeShareRelation;
        // Unchecked cast. The map is expected to hold a list of cost records under this key.
        // getUnMianCaCostAccountRecord iterates it for every assisted bill.
        this.asstUnMainAccount = (List<DynamicObject>) matchAndAsstAccountMap.get("asstUnMainAccount");
        // The main payable entry id keys everything gathered for this share run.
        this.updateParams = new FeeShareUpdateParams(feeShareRelation.getMainBill().getLong("id"));
    }

    @Override
    public void excuteFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap, FeeShareRelation feeShareRelation, List<DynamicObject> asstBills) {
        // Has to come first: every step below reads the fields set here rather than the
        // parameters.
        prepareFeeShare(feeSharePrepare, matchAndAsstAccountMap, feeShareRelation, asstBills);
        // The main line is added first, so the record's "entry" collection starts with the payable
        // entry (ismianbill "1"). Assisted lines (ismianbill "0") follow in asstBills order.
        DynamicObject shareRecord = createMainBillRecord();
        Map<Long, Boolean> supportTaxAmtMap = this.feeSharePrepare.getSuppotTaxAmtMap();
        for (DynamicObject asstBill : this.asstBills) {
            // shareAsstBill reads the assisted bill from the relation, so it is repointed before
            // each call.
            this.feeShareRelation.setAsstBill(asstBill);
            shareAsstBill(shareRecord, supportTaxAmtMap);
        }
        // The record is queued only after all assisted lines are added, so a single record holds
        // the main line plus one line per assisted bill.
        updateParams.addShareRecordList(shareRecord);
        updateSqlOp(feeSharePrepare);
    }

    /**
     * 根据分摊标准，源单；获取分摊标准工具类
     *
     * @param feeShareRelation
     * @param asstBills        分摊节点集合
     * @param feeSharePrepare
     * @return AmtShareModel
     */
    private AmtShareModel getAmtShareModel(FeeShareRelation feeShareRelation, List<DynamicObject> asstBills, FeeSharePrepare feeSharePrepare) {
        DynamicObject mainCurrency = feeShareRelation.getMainParentObj().getDynamicObject("currency");
        DynamicObject baseCurrency = feeShareRelation.getMainParentObj().getDynamicObject("basecurrency");
        AmtShareParams param = new AmtShareParams();
        param.setDividestandard(feeSharePrepare.getShareStandard());
        param.setExchange(feeSharePrepare.getIchange());
        param.setSharebills(asstBills);
        BigDecimal interCostAmt = feeShareRelation.getMainBill().getBigDecimal("intercostamt");
        // Chooses which totals are shared. If intercostamt is null or 0, the entry's e_amount and
        // e_pricetaxtotal are shared in the parent's currency, dated at the share date. Otherwise
        // intercostamt is used for both totals, in the base currency, dated at the parent's
        // exratedate. For example, intercostamt 500 gives a tax and a non-tax total of 500 each,
        // so both shares of each bill come out equal.
        if (interCostAmt == null || interCostAmt.compareTo(BigDecimal.ZERO) == 0) {
            param.setIsInterCostAmt(Boolean.FALSE);
            param.setBizdate(feeSharePrepare.getShareDate());
            param.setSourcecurrency(mainCurrency);
            param.setTotalsourceamt(feeShareRelation.getMainBill().getBigDecimal("e_amount"));
            param.setTotalsourcetaxamt(feeShareRelation.getMainBill().getBigDecimal("e_pricetaxtotal"));
        } else {
            param.setIsInterCostAmt(Boolean.TRUE);
            param.setBizdate(feeShareRelation.getMainParentObj().getDate("exratedate"));
            param.setSourcecurrency(baseCurrency);
            param.setTotalsourceamt(interCostAmt);
            param.setTotalsourcetaxamt(interCostAmt);
        }
        AmtShareModel sharemodel = new AmtShareModel(param);
        return sharemodel;
    }

    /**
     * 构建主单据分摊记录
     *
     * @return DynamicObject
     */
    private DynamicObject createMainBillRecord() {
        DynamicObject mainBillParent = feeShareRelation.getMainParentObj();
        DynamicObject mainBill = feeShareRelation.getMainBill();
        DynamicObject shareRecord = BusinessDataServiceHelper.newDynamicObject("cal_fee_sharerecord");
        // The id is taken from the sequence before saving, so detail records built later can refer
        // to this record.
        shareRecord.set("id", DB.genLongId("cal_fee_sharerecord"));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The bill number is the current time formatted as yyyyMMddHHmmssSSS. That is 17 digits,
        // which fits in a long (up to 19 digits). Two records made within the same millisecond get
        // the same number.
        long shareNum = Long.parseLong(simpleDateFormat.format(new Date()));
        shareRecord.set("billno", shareNum);
        shareRecord.set("org", feeSharePrepare.getCalorg());
        // getShareNum is read as epoch milliseconds, so every record from one share run carries
        // the same creation time.
        shareRecord.set("createtime", new Date(feeSharePrepare.getShareNum().longValue()));
        // This follows the same intercostamt branch as getAmtShareModel, so the record's currency
        // and date match the totals actually being shared.
        if (sharemodel.isInterCostAmt()) {
            shareRecord.set("maincurrency", mainBillParent.getDynamicObject("basecurrency"));
            shareRecord.set("sharedate", mainBillParent.getDate("exratedate"));
        } else {
            shareRecord.set("maincurrency", mainBillParent.getDynamicObject("currency"));
            shareRecord.set("sharedate", feeSharePrepare.getShareDate());
        }
        shareRecord.set("sharestandard", feeSharePrepare.getShareStandard());
        // The main line stores the payable entry's original amounts (e_amount, e_taxamount) next
        // to the totals converted into the share currency.
        DynamicObject entity = shareRecord.getDynamicObjectCollection("entry").addNew();
        entity.set("billtype", mainBillParent.getDynamicObject("billtypeid"));
        entity.set("billtypeid", mainBillParent.getLong("id"));
        entity.set("billentryid", mainBill.getLong("id"));
        entity.set("bizbillentryid", mainBill.getLong("e_sourcebillentryid"));
        entity.set("billnum", mainBillParent.get("billno"));
        entity.set("bizdate", (Date) mainBillParent.get("bizdate"));
        entity.set("bookdate", mainBillParent.getDate("bookdate"));
        entity.set("asstacttype", mainBillParent.get("asstacttype"));
        entity.set("asstact", mainBillParent.get("asstact"));
        entity.set("billseq", mainBill.get("seq"));
        entity.set("material", mainBill.getDynamicObject("material"));
        entity.set("expenseitem", mainBill.getDynamicObject("expenseitem"));
        entity.set("currency", mainBillParent.getDynamicObject("currency"));
        entity.set("e_amount", mainBill.getBigDecimal("e_amount"));
        entity.set("e_taxamount", mainBill.getBigDecimal("e_pricetaxtotal"));
        entity.set("sharecurrency", feeSharePrepare.getSharecurrency());
        // These are the totals already converted into the share currency by the model. The
        // assisted lines' shareamount values add up from the same model.
        entity.set("shareamount", sharemodel.getTotalStandardAmt());
        entity.set("sharetaxamount", sharemodel.getTotalStandardTaxAmt());
        // The user id is read from the current request context, so a request context must be
        // present when this runs.
        entity.set("shareuser", Long.valueOf(RequestContext.get().getUserId()));
        entity.set("ismianbill", "1");
        // Marks this line as coming from the payable bill entity, while assisted lines point to
        // the cost record entity.
        entity.set("billentityid", "ap_finapbill");
        return shareRecord;
    }

    /**
     * 创建被分摊的单据信息
     *
     * @param original_mainShareTaxCost
     * @param original_pageShareTaxCost
     * @param shareRecord
     * @return void
     */
    protected void createAsstBillRecord(FeeShareRelation feeShareRelation, BigDecimal original_mainShareCost, BigDecimal original_pageShareCost,
                                        BigDecimal original_mainShareTaxCost, BigDecimal original_pageShareTaxCost, DynamicObject shareRecord, DynamicObject sharecurrency) {
        DynamicObject mainBill = feeShareRelation.getMainBill();
        DynamicObject mainParentBill = feeShareRelation.getMainParentObj();
        DynamicObject asstParentBill = feeShareRelation.getAsstParentObj();
        DynamicObject asstBillId = feeShareRelation.getAsstBill();
        // One line per assisted bill is added to the same share record that already holds the main
        // line.
        DynamicObject entity = shareRecord.getDynamicObjectCollection("entry").addNew();
        // Bill type, number, dates and material come from the assisted cost record. The expense
        // item and the counterparty (asstacttype, asstact) are copied from the main bill.
        entity.set("billtype", asstParentBill.get("billtype"));
        entity.set("billtypeid", asstParentBill.getLong("id"));
        entity.set("billentryid", asstBillId.getLong("id"));
        entity.set("bizbillentryid", asstBillId.getLong("bizbillentryid"));
        entity.set("calentryid", asstBillId.getLong("calentryid"));
        entity.set("billnum", asstParentBill.get("billno"));
        entity.set("billseq", asstBillId.get("seq"));
        entity.set("bizdate", (Date) asstParentBill.get("bizdate"));
        entity.set("bookdate", asstParentBill.getDate("bookdate"));
        entity.set("material", asstBillId.getDynamicObject("material"));
        entity.set("expenseitem", mainBill.getDynamicObject("expenseitem"));
        entity.set("currency", asstParentBill.getDynamicObject("localcurrency"));
        // e_amount/e_taxamount hold this bill's share in the main bill's currency.
        // shareamount/sharetaxamount hold it in the share currency.
        entity.set("e_amount", original_mainShareCost);
        entity.set("e_taxamount", original_mainShareTaxCost);
        entity.set("sharecurrency", sharecurrency);
        entity.set("shareamount", original_pageShareCost);
        entity.set("sharetaxamount", original_pageShareTaxCost);
        entity.set("shareuser", Long.valueOf(RequestContext.get().getUserId()));
        entity.set("asstacttype", mainParentBill.get("asstacttype"));
        entity.set("asstact", mainParentBill.get("asstact"));
        entity.set("ismianbill", "0");
        entity.set("billentityid", "cal_costrecord_subentity");
    }

    /**
     * 将主单据费用分摊到当前被分摊单据及其非主账簿核算记录
     */
    protected void shareAsstBill(DynamicObject shareRecord, Map<Long, Boolean> supportTaxAmtMap) {
        // The currency key matches the branch used to build the model: base currency for
        // intercostamt, otherwise the bill currency. The model's main-currency shares are
        // therefore read in the currency it was built with.
        DynamicObject mainCurrency;
        if (sharemodel.isInterCostAmt()) {
            mainCurrency = feeShareRelation.getMainParentObj().getDynamicObject("basecurrency");
        } else {
            mainCurrency = feeShareRelation.getMainParentObj().getDynamicObject("currency");
        }
        DynamicObject asstBillCurrency = feeShareRelation.getAsstParentObj().getDynamicObject("localcurrency");
        // All four shares are looked up by the assisted bill id. The "Bill" values are in
        // mainCurrency and the "Standard" values are in the share currency.
        BigDecimal original_mainShareCost = sharemodel.getSharedBillAmt(feeShareRelation.getAsstBill().get("id"), mainCurrency);
        BigDecimal original_pageShareCost = sharemodel.getSharedStandardAmt(feeShareRelation.getAsstBill().get("id"));
        BigDecimal original_mainShareTaxCost = sharemodel.getSharedBillTaxAmt(feeShareRelation.getAsstBill().get("id"), mainCurrency);
        BigDecimal original_pageShareTaxCost = sharemodel.getSharedStandardTaxAmt(feeShareRelation.getAsstBill().get("id"));
        // Only the main-account assisted bill gets a share record line. The non-main-account
        // records below only pass through shareCostRecord.
        createAsstBillRecord(feeShareRelation, original_mainShareCost, original_pageShareCost, original_mainShareTaxCost, original_pageShareTaxCost, shareRecord, feeSharePrepare.getSharecurrency());
        Long costaccountId = feeShareRelation.getAsstParentObj().getLong("costaccount_id");
        // supportTaxAmtMap must hold every cost account reached here, because the Boolean is
        // unboxed in the if below.
        Boolean supportTaxAmt = supportTaxAmtMap.get(costaccountId);
        boolean isTaxDeduction = feeShareRelation.getMainParentObj().getBoolean("istaxdeduction");
        BigDecimal mainShareCost = null;
        BigDecimal pageShareCost = null;
        // Picks tax-inclusive or net amounts. Tax-inclusive is used when the account supports tax
        // amounts. Net is used when it doesn't and the main bill is tax-deductible. Tax-inclusive
        // is used otherwise. Example: shares of 100 net and 113 gross, with supportTaxAmt false
        // and istaxdeduction true, give 100 for both mainShareCost and pageShareCost.
        if (supportTaxAmt) {
            mainShareCost = original_mainShareTaxCost;
            pageShareCost = original_pageShareTaxCost;
        } else if (isTaxDeduction) {
            mainShareCost = original_mainShareCost;
            pageShareCost = original_pageShareCost;
        } else {
            mainShareCost = original_mainShareTaxCost;
            pageShareCost = original_pageShareTaxCost;
        }
        IStandardAmtExchange ichange = feeSharePrepare.getIchange();
        // The share-currency amount is converted into the assisted bill's local currency at the
        // share date. This converted amount is what is posted to the cost record.
        BigDecimal asstshareCost = ichange.exchangeToSourceAmt(pageShareCost, asstBillCurrency, feeSharePrepare.getShareDate());
        shareCostRecord(asstshareCost, mainShareCost, pageShareCost, shareRecord);
        // The calentryid ties the main-account cost record to the matching records in other
        // accounts. Those records receive the same share.
        long calEntryId = feeShareRelation.getAsstBill().getLong("calentryid");
        Map<Long, DynamicObject> unMainBillMap = getUnMianCaCostAccountRecord(calEntryId);
        for (DynamicObject asstCostRecord : unMainBillMap.values()) {
            // The relation is repointed to the non-main record, so shareCostRecord acts on it. It
            // stays repointed until excuteFeeShare calls setAsstBill for the next bill.
            feeShareRelation.asstShareRelation(asstCostRecord, calEntryId);
            costaccountId = asstCostRecord.getLong("costaccount_id");
            supportTaxAmt = supportTaxAmtMap.get(costaccountId);
            // The choice is made again per record, because each record's cost account may have a
            // different tax-amount setting. The original four shares are reused unchanged.
            if (supportTaxAmt) {
                mainShareCost = original_mainShareTaxCost;
                pageShareCost = original_pageShareTaxCost;
            } else if (isTaxDeduction) {
                mainShareCost = original_mainShareCost;
                pageShareCost = original_pageShareCost;
            } else {
                mainShareCost = original_mainShareTaxCost;
                pageShareCost = original_pageShareTaxCost;
            }
            // 将分摊金额由分摊币别转本位币
            asstBillCurrency = asstCostRecord.getDynamicObject("localcurrency");
            asstshareCost = ichange.exchangeToSourceAmt(pageShareCost, asstBillCurrency, feeSharePrepare.getShareDate());
            shareCostRecord(asstshareCost, mainShareCost, pageShareCost, shareRecord);
        }
    }

    /**
     * @param calEntryId
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> getUnMianCaCostAccountRecord(long calEntryId) {
        // Key is the id of the matching entry row; value is the whole record. A record with two
        // rows carrying this calentryid appears twice and is shared twice by the loop in
        // shareAsstBill. With no matches the map is empty and only the main-account record is
        // shared.
        Map<Long, DynamicObject> resultMap = new HashMap<>();
        for (DynamicObject dynamicObject : asstUnMainAccount) {
            DynamicObjectCollection entityCollection = (DynamicObjectCollection) dynamicObject.get("entry");
            for (DynamicObject entity : entityCollection) {
                if (calEntryId == entity.getLong("calentryid")) {
                    // 组织成map，key:记录id,value:核算记录单据，方便获取信息
                    resultMap.put(entity.getLong("id"), dynamicObject);
                }
            }
        }
        return resultMap;
    }

    /**
     * 保存分摊记录及其明细
     *
     * @return void
     */
    protected void createShareRecoerd() {
        // Share records are saved before their detail records. Details are not saved at all when
        // no share record was queued.
        List<DynamicObject> verifyRecordList = updateParams.getShareRecordList();
        if (!verifyRecordList.isEmpty()) {
            DynamicObject[] verifyRecordArray = new DynamicObject[verifyRecordList.size()];
            verifyRecordList.toArray(verifyRecordArray);
            SaveServiceHelper.save(verifyRecordArray);
            List<DynamicObject> verifyRecordDetailList = updateParams.getVerifyRecordDetailList();
            if (!verifyRecordDetailList.isEmpty()) {
                DynamicObject[] shareRecordDetailArray = new DynamicObject[verifyRecordDetailList.size()];
                verifyRecordDetailList.toArray(shareRecordDetailArray);
                SaveServiceHelper.save(shareRecordDetailArray);
            }
        }
    }

    /**
     * 创建并审核成本调整单
     */
    protected void createCostAdjust() {
        // Nothing is saved or audited when no adjustment bill was queued.
        if (updateParams.getCostAdjustList().isEmpty()) {
            return;
        }
        // This must be called before the getter, which returns the collection built from the
        // queued list.
        updateParams.setCostAdjustCollection();
        Collection<DynamicObject> costAdjustCollection = updateParams.getCostAdjustCollection();
        DynamicObject[] costAdjustBillArray = new DynamicObject[costAdjustCollection.size()];
        costAdjustCollection.toArray(costAdjustBillArray);
        // The bills are saved first, then reloaded by id with the cal_costadjust_subentity type.
        // The detail build and the audit then work on the stored bills.
        SaveServiceHelper.save(costAdjustBillArray);
        Set<Long> set = new HashSet<>(costAdjustCollection.size());
        for (DynamicObject info : costAdjustCollection) {
            set.add(info.getLong("id"));
        }
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(set.toArray(), MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
        List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(costAdjusts);
        OperateOption option = OperateOption.create();
        // The per-entry cost element details go to the audit as a JSON string in the option
        // variable "CostAdjustDetailParms", along with "ishasright" set to "true".
        String params = SerializationUtils.toJsonString(paramsList);
        option.setVariableValue("CostAdjustDetailParms", params);
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "audit", "cal_costadjust_subentity", costAdjusts, option);
        // On audit failure, each error or validation message is added with a localized prefix,
        // followed by the overall message. It is then thrown as KDBizException, so the
        // dealOutAdjustSet step below is skipped.
        if (!result.isSuccess()) {
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (errors != null && !errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    String errMsg = ResManager.loadKDString("成本调整单审核失败：", "FeeShareCommonAlgo_0", "fi-cal-formplugin");
                    errorInfo.append(errMsg);
                    errorInfo.append(operror.getMessage());
                }
            }
            errorInfo.append(result.getMessage());
            throw new KDBizException(errorInfo.toString());
        }

        // Runs only after a successful audit, on the ids of every saved adjustment bill.
        PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
        prevCostAdjustProcessHelper.dealOutAdjustSet(set);
    }

    /**
     * 创建并审核标准成本差异调整单
     */
    protected void createStdCostDiffBill() {
        // Same flow as createCostAdjust, but for cal_stdcostdiffbill. Detail entries also carry
        // diff_k, and no follow-up step runs after the audit.
        if (updateParams.getStdCostDiffBillList().isEmpty()) {
            return;
        }
        updateParams.setStdCostDiffBillCollection();
        Collection<DynamicObject> costAdjustCollection = updateParams.getStdCostDiffBillCollection();
        DynamicObject[] costAdjustBillArray = new DynamicObject[costAdjustCollection.size()];
        costAdjustCollection.toArray(costAdjustBillArray);
        SaveServiceHelper.save(costAdjustBillArray);
        Set<Long> set = new HashSet<>(costAdjustCollection.size());
        for (DynamicObject info : costAdjustCollection) {
            set.add(info.getLong("id"));
        }
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(set.toArray(), MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill"));
        List<CostAdjustDetailParams> paramsList = buildStdCostDiffBillDetail(costAdjusts);
        OperateOption option = OperateOption.create();
        String params = SerializationUtils.toJsonString(paramsList);
        option.setVariableValue("CostAdjustDetailParms", params);
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "audit", "cal_stdcostdiffbill", costAdjusts, option);
        if (!result.isSuccess()) {
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (errors != null && !errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    // The same resource key and message are used as for cost adjustment audits.
                    String errMsg = ResManager.loadKDString("成本调整单审核失败：", "FeeShareCommonAlgo_0", "fi-cal-formplugin");
                    errorInfo.append(errMsg);
                    errorInfo.append(operror.getMessage());
                }
            }
            errorInfo.append(result.getMessage());
            throw new KDBizException(errorInfo.toString());
        }
    }

    /**
     * 生成成本调整单明细条目信息.
     *
     * @param costAdjusts 临时的成本调整单
     * @return
     */
    private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] costAdjusts) {
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();
        // The bills are split by whether their cost account calculates by cost element, and each
        // group gets its element ids differently.
        Map<String, List<DynamicObject>> calByElementMapByCostAdjusts = getCalByElementMapByCostAdjusts(costAdjusts);
        List<DynamicObject> openCostAdjustList = calByElementMapByCostAdjusts.get("openCostAdjustList");
        List<DynamicObject> closeCostAdjustList = calByElementMapByCostAdjusts.get("closeCostAdjustList");
        // The default material elements are returned as an array: index 1 is the cost element and
        // index 0 the sub-element, as used in setCostElementId/setCostSubElementId below.
        final Long[] defalutMaterialId = CostElementHelper.getDefaultMaterialElements();
        // The list is read by position: index 0 is the expense item set and index 2 the cost type
        // set. Together they build the map from cost type and expense item to element ids.
        final Set<Long> exitemSet = (Set<Long>) feeSharePrepare.getExitemAndEntryIdList().get(0);
        final Set<Long> costTypeSet = (Set<Long>) feeSharePrepare.getExitemAndEntryIdList().get(2);
        Map<String, Long[]> projectIdElementMap = CostElementHelper.buildExitemElement(exitemSet, costTypeSet);
        // 开关启用，设置费用项目
        for (DynamicObject dynamic : openCostAdjustList) {
            DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
            long costTypeid = dynamic.getLong("costaccount.costtype.id");
            for (DynamicObject entry : costadjustEntry) {
                long entryId = entry.getLong("id");
                Long feeProjectidId = entry.getLong("feeprojectid_id");
                Long[] elementIds = null;

                // An entry without an expense item (null or 0) falls back to the default material
                // elements.
                if (feeProjectidId == null || feeProjectidId.equals(0L)) {
                    elementIds = defalutMaterialId;
                } else {
                    // Keys look like costTypeId|expenseItemId. For example, cost type 10 with
                    // expense item 20 gives "10|20". A key missing from the map leaves elementIds
                    // null.
                    elementIds = projectIdElementMap.get(costTypeid + "|" + feeProjectidId);
                }
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setAdjustAmt(entry.getBigDecimal("adjustamt"));
                param.setEntryid(entryId);
                param.setCostElementId(elementIds[1]);
                param.setCostSubElementId(elementIds[0]);
                paramsList.add(param);
            }
        }
        // 开关关闭，使用默认材料成本要素
        Long[] elementIds = CostElementHelper.getDefaultMaterialElements();
        for (DynamicObject dynamic : closeCostAdjustList) {
            DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : costadjustEntry) {
                long entryId = entry.getLong("id");
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setAdjustAmt(entry.getBigDecimal("adjustamt"));
                param.setEntryid(entryId);
                param.setCostElementId(elementIds[1]);
                param.setCostSubElementId(elementIds[0]);
                paramsList.add(param);
            }
        }
        return paramsList;
    }

    /**
     * 生成标准成本差异调整单明细条目信息.
     *
     * @param costAdjusts 临时的成本调整单
     * @return
     */
    private List<CostAdjustDetailParams> buildStdCostDiffBillDetail(DynamicObject[] costAdjusts) {
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();
        // This mirrors buildCostAdjustDetail, except that each entry also carries its diff_k
        // value.
        Map<String, List<DynamicObject>> calByElementMapByCostAdjusts = getCalByElementMapByCostAdjusts(costAdjusts);
        List<DynamicObject> openCostAdjustList = calByElementMapByCostAdjusts.get("openCostAdjustList");
        List<DynamicObject> closeCostAdjustList = calByElementMapByCostAdjusts.get("closeCostAdjustList");
        final Long[] defalutMaterialId = CostElementHelper.getDefaultMaterialElements();
        final Set<Long> exitemSet = (Set<Long>) feeSharePrepare.getExitemAndEntryIdList().get(0);
        final Set<Long> costTypeSet = (Set<Long>) feeSharePrepare.getExitemAndEntryIdList().get(2);
        Map<String, Long[]> projectIdElementMap = CostElementHelper.buildExitemElement(exitemSet, costTypeSet);
        // 开关启用，设置费用项目
        for (DynamicObject dynamic : openCostAdjustList) {
            DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
            long costTypeid = dynamic.getLong("costaccount.costtype.id");
            for (DynamicObject entry : costadjustEntry) {
                long entryId = entry.getLong("id");
                Long feeProjectidId = entry.getLong("feeprojectid_id");
                Long[] elementIds = null;

                // An entry with no expense item (null or 0) uses the default material elements.
                // Any other entry looks up costTypeId|expenseItemId.
                if (feeProjectidId == null || feeProjectidId.equals(0L)) {
                    elementIds = defalutMaterialId;
                } else {
                    elementIds = projectIdElementMap.get(costTypeid + "|" + feeProjectidId);
                }
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setAdjustAmt(entry.getBigDecimal("adjustamt"));
                param.setDdiff_k(entry.getBigDecimal("diff_k"));
                param.setEntryid(entryId);
                param.setCostElementId(elementIds[1]);
                param.setCostSubElementId(elementIds[0]);
                paramsList.add(param);
            }
        }
        // 开关关闭，使用默认材料成本要素
        Long[] elementIds = CostElementHelper.getDefaultMaterialElements();
        for (DynamicObject dynamic : closeCostAdjustList) {
            DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : costadjustEntry) {
                long entryId = entry.getLong("id");
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setAdjustAmt(entry.getBigDecimal("adjustamt"));
                param.setDdiff_k(entry.getBigDecimal("diff_k"));
                param.setEntryid(entryId);
                param.setCostElementId(elementIds[1]);
                param.setCostSubElementId(elementIds[0]);
                paramsList.add(param);
            }
        }
        return paramsList;
    }

    /**
     * 按成本账簿是否按成本要素核算拆分调整单.
     *
     * @param costAdjusts 临时的成本调整单列表
     * @return
     */
    private Map<String, List<DynamicObject>> getCalByElementMapByCostAdjusts(DynamicObject[] costAdjusts) {
        // Every adjustment bill's cost account must be in this map, because its Boolean is unboxed
        // in the loop.
        final Map<Long, Boolean> calByCostElementMap = feeSharePrepare.getCalByCostElementMap();
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        List<DynamicObject> openList = new ArrayList<>();
        List<DynamicObject> closeList = new ArrayList<>();
        // Each bill lands in exactly one list: true goes to the open list, false to the closed
        // list. Both lists are always put in the result, possibly empty.
        for (DynamicObject costAdjust : costAdjusts) {
            Long costAccountId = costAdjust.getLong("costaccount.id");
            if (calByCostElementMap.get(costAccountId).booleanValue()) {
                openList.add(costAdjust);
            } else {
                closeList.add(costAdjust);
            }
        }
        result.put("openCostAdjustList", openList);
        result.put("closeCostAdjustList", closeList);
        return result;
    }

    /**
     * 记录分摊成功的主单据分录id
     *
     * @return void
     */
    protected void updaetFinapBill(FeeSharePrepare feeSharePrepare) {
        // Element 0 of each queued parameter array is the main bill entry id. Each one is added to
        // the success set held by the given FeeSharePrepare, so the caller can see which main
        // entries were shared.
        List<Object[]> finapBillParams = updateParams.getFinapBillParams();
        if (!finapBillParams.isEmpty()) {
            for (Object[] objects : finapBillParams) {
                feeSharePrepare.getSuccMainBillEntryIds().add(objects[0]);
            }
        }
    }
}
