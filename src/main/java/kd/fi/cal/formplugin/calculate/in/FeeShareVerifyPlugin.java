/*
 * Lets a user preview and submit the sharing of payable-bill fee amounts over linked cost-record
 * entries for one accounting organization. Selected rows of the main entry "mentry" (payable
 * lines) and the linked entry "sentry" feed both paths. The preview computes per-entry shared
 * amounts locally with AmtShareModel and writes them into the linked grid. The submit path
 * validates the form, then hands the selected ids and settings to a real-time background job. The
 * shareNum timestamp links a submission to the later query of this run's records.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 费用分摊,费用分摊核算单据表单插件
 */
public class FeeShareVerifyPlugin extends FeeShareParent {
    /**
     * Period end dates keyed by accounting organization id; getMaxPeriodDateByOrgid reads this map
     * first and only calls AccountingSysHelper when no date is stored for the organization.
     */
    private Map<Long, Date> orgMaxDate = new HashMap<>();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Routes each toolbar operation key to its handler; keys not listed here fall through with
        // no action from this plugin.
        String key = event.getOperateKey();
        if ("sharesetting".equals(key)) {
            showEstimateSettingView();
        } else if ("thisverifylog".equals(key)) {
            showFirstVerifyLog();
        } else if ("historyverifylog".equals(key)) {
            showHisVerifyLog();
        } else if ("verifypreview".equals(key)) {
            previewFeeShare();
        } else if ("verify".equals(key)) {
            // beforVerify throws KDBizException on the first failed check, so an invalid form
            // never reaches doVerify and no job is dispatched.
            beforVerify();
            doVerify();
            // Re-runs the page query right after dispatch; the job runs asynchronously, so the
            // refreshed grid may not yet show its results.
            getView().invokeOperation("query");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change of the accounting organization rebinds share currency and exchange-rate
        // table, because both depend on the organization.
        if (CALORG.equals(e.getProperty().getName())) {
            bindShareCurrencyAndTable();
        }
    }

    private void doVerify() {
        Object[] mainSetArray = getMainPageId();
        Object[] asstSetArray = getAsstPageId();
        Long[] assbizbillids = getAsstBizBillIds();

        // Current epoch milliseconds serve as the run number; it goes to the job and is also kept
        // in the page cache at the end of this method.
        long shareNum = new Date().getTime();
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("mainSetArray", SerializationUtils.toJsonString(mainSetArray));
        jobParams.put("asstSetArray", SerializationUtils.toJsonString(asstSetArray));
        jobParams.put("asstbizbillids", SerializationUtils.toJsonString(assbizbillids));
        jobParams.put("matchingcondition", getModel().getValue("matchingcondition"));
        jobParams.put("shareNum", SerializationUtils.toJsonString(shareNum));
        jobParams.put("asstQfilter", getPageCache().get("asstQfilter"));
        jobParams.put("CALORG", SerializationUtils.toJsonString(getCalOrg()));
        // The exchange-rate table and share currency are read without a null check, so both must
        // be filled before submitting.
        jobParams.put("exratetable", SerializationUtils.toJsonString((((DynamicObject) getModel().getValue("exratetable")).getLong("id"))));
        jobParams.put("sharestandard", getModel().getValue("sharestandard"));
        Date shareDate = (Date) getModel().getValue("sharedate");
        // The share date is sent as a yyyy-MM-dd string, so the time of day is dropped.
        String shareDateStr = new SimpleDateFormat("yyyy-MM-dd").format(shareDate);
        jobParams.put("sharedate", shareDateStr);
        jobParams.put("sharecurrency", SerializationUtils.toJsonString(((DynamicObject) getModel().getValue("sharecurrency")).getPkValue()));

        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("费用分摊,核算组织编号：%1$s", "FeeShareVerifyPlugin_14", "fi-cal-formplugin")
                , (((DynamicObject) getModel().getValue("calorg")).getString("number")));
        String OpName = content;
        job.setName(OpName);
        // The task definition id and the class name together tell the scheduler which task code
        // runs with jobParams.
        job.setTaskDefineId("2TEE+G+UFBFB");
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.FeeShareVerifyTask");
        JobClient.dispatch(job);

        // Stored only after dispatch succeeds; showFirstVerifyLog needs this value and refuses to
        // run without it.
        getPageCache().put("shareNum", String.valueOf(shareNum));
        getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示", "FeeShareVerifyPlugin_13", "fi-cal-formplugin"));

    }

    /**
     * 关联单据ids
     */
    private Long[] getAsstBizBillIds() {
        // Maps the selected linked rows to cost-record header ids, then reads each header's
        // bizbillid from cal_costrecord.
        int[] indexs = getSelectIndexs("sentry");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("sentry");
        List<Long> costrecordheadids = getIdByPage(indexs, entityColl, "costrecordheadid_id");
        DynamicObjectCollection infos = QueryServiceHelper.query("cal_costrecord", "bizbillid", new QFilter("id", "in", costrecordheadids).toArray());
        // A set, so a business bill linked through several selected rows is sent once.
        Set<Long> bizbillids = new HashSet<>(16);
        for (DynamicObject info : infos) {
            bizbillids.add(info.getLong("bizbillid"));
        }
        return bizbillids.toArray(new Long[0]);
    }

    /**
     * Wraps the calculation entry ids of the selected linked rows as the sole element of a
     * one-slot array for the job.
     */
    private Object[] getAsstPageId() {
        Object[] setArray = new Object[1];
        int[] indexs = getSelectIndexs("sentry");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("sentry");
        List<Long> calEntryId = getIdByPage(indexs, entityColl, "se_calentryid");
        setArray[0] = calEntryId;
        return setArray;

    }

    /**
     * Two lists built from the same selected indexes: slot 0 holds payable bill ids and slot 1
     * their entry ids, in matching order.
     */
    private Object[] getMainPageId() {
        Object[] setArray = new Object[2];
        int[] indexs = getSelectIndexs("mentry");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("mentry");
        List<Long> ids = getIdByPage(indexs, entityColl, "me_billid");
        List<Long> entryIds = getIdByPage(indexs, entityColl, "me_billentryid");
        setArray[0] = ids;
        setArray[1] = entryIds;
        return setArray;
    }

    /**
     * 分摊前的校验操作
     */
    private void beforVerify() {
        // Required fields are checked before the inherited share-date, share-setting and selection
        // checks, so a blank field is reported first.
        Object shareType = getModel().getValue("sharetype");
        Object matchCondition = getModel().getValue("matchingcondition");
        Object shaerDate = getModel().getValue("sharedate");
        if (StringUtils.isBlank(shareType)) {
            throw new KDBizException(ResManager.loadKDString("分摊类型不能为空", "FeeShareVerifyPlugin_8", "fi-cal-formplugin"));
        }
        if (StringUtils.isBlank(matchCondition)) {
            throw new KDBizException(ResManager.loadKDString("匹配条件不能为空", "FeeShareVerifyPlugin_9", "fi-cal-formplugin"));
        }
        if (StringUtils.isBlank(shaerDate)) {
            throw new KDBizException(ResManager.loadKDString("分摊日期不能为空", "FeeShareVerifyPlugin_10", "fi-cal-formplugin"));
        }
        checkShareDate();
        isShareSettingOk();
        checkBillSelect();
    }

    /**
     * 历史分摊日志查询
     */
    private void showHisVerifyLog() {
        // Opens the full share-record list in a new main tab with no filter, so all past runs are
        // visible.
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("cal_feeshare_newrecord");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(para);
    }

    /**
     * 本次分摊日志查询
     */
    private void showFirstVerifyLog() {
        // Only a submission made from this page instance leaves a run number in the page cache.
        String shareNum = getPageCache().get("shareNum");
        if (StringUtils.isBlank(shareNum)) {
            throw new KDBizException(ResManager.loadKDString("本次页面还未进行分摊", "FeeShareInitPlugin_12", "fi-cal-formplugin"));
        }
        Set<Long> idSet = new HashSet<>();
        // Finds records whose createtime equals the run number converted back to a Date, i.e.
        // exactly the millisecond stored by doVerify.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_fee_sharerecord", "id",
                new QFilter("createtime", "=", new Date(Long.parseLong(shareNum))).toArray(), null)) {
            for (Row row : dataSet) {
                // Zero ids are skipped so empty rows don't enter the filter.
                if (row.getLong("id") != 0L) {
                    idSet.add(row.getLong("id"));
                }
            }
        }

        // With no matching records the user gets a tip and no list opens.
        if (idSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_feeshare_newrecord");
        showParameter.setFormId("bos_list");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", idSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // Each id is also passed as a link-query key, and the filter panels are hidden so the list
        // stays limited to this run.
        for (long id : idSet) {
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the share settings modally; the "sharesetting" action id ties its closing to
     * closedCallBack.
     */
    private void showEstimateSettingView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cal_feeshare_setting");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "sharesetting"));
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        // After the settings dialog closes, the standard combo and the main entry costs are
        // rebuilt, since the settings may have changed.
        if ("sharesetting".equals(sourceFldKey)) {
            bindShareStandard();
            bindMainEntryCost();
        }
    }

    /**
     * 绑定分摊标准
     */
    private void bindShareStandard() {
        // Combo options are the cal_costdetail properties whose names appear in the configured
        // estimate standards, in the entity's property order, labelled with each property's
        // display name.
        MainEntityType entitytype = MetadataServiceHelper.getDataEntityType("cal_costdetail");
        List<ComboItem> items = new ArrayList<>();
        List<String> standards = Arrays.asList(CommonSettingHelper.getEstimatestandards());
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (standards.contains(pro.getName())) {
                ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
                items.add(item);
            }
        }
        // With no matching property the combo keeps its old items and value.
        if (items.isEmpty()) {
            return;
        }
        ComboEdit com = (ComboEdit) this.getControl("sharestandard");
        com.setComboItems(items);
        // The first option becomes the default; the value is written inside beginInit/endInit and
        // then the view is refreshed.
        getModel().beginInit();
        getModel().setValue("sharestandard", items.get(0).getValue());
        getModel().endInit();
        this.getView().updateView("sharestandard");
    }

    /**
     * 分摊预览
     */
    private void previewFeeShare() {
        // Runs the same checks as the submit path except the blank-field checks, then recomputes
        // main costs before matching so the preview uses current amounts.
        checkShareDate();
        checkBillSelect();
        isShareSettingOk();
        bindMainEntryCost();
        Map<DynamicObject, List<DynamicObject>> map = getMatchResultMap();
        StringBuilder resultMsg = new StringBuilder(20);
        // Failures are gathered in resultMsg and shown in the completion message instead of
        // stopping the preview.
        Map<Long, BigDecimal[]> resultMap = getVerifyAmt(map, resultMsg);
        bindVerifyAmt(resultMap);
        getView().showMessage(ResManager.loadKDString("分摊预览已完成", "FeeShareInitPlugin_3", "fi-cal-formplugin")
                , resultMsg.toString(), MessageTypes.Default);
    }

    /**
     * 页面关联数据中绑定待分摊金额
     *
     * @param resultMap 关联单据id和待分摊金额映射
     */
    private void bindVerifyAmt(Map<Long, BigDecimal[]> resultMap) {
        // Walks every linked row, selected or not, and looks up its total by se_billentryid.
        DynamicObjectCollection asstEntry = getModel().getEntryEntity("sentry");
        for (int i = 0; i < asstEntry.size(); i++) {
            Long id = asstEntry.get(i).getLong("se_billentryid");
            getModel().beginInit();
            BigDecimal[] amt = resultMap.get(id);
            // Rows with no total, or an array not of length two, are reset to zero so values from
            // an earlier preview don't remain.
            if (amt != null && amt.length == 2) {
                getModel().setValue("se_verifyamt", amt[0], i);
                getModel().setValue("se_verifytaxamt", amt[1], i);
            } else {
                getModel().setValue("se_verifyamt", 0, i);
                getModel().setValue("se_verifytaxamt", 0, i);
            }
            getModel().endInit();
            getView().updateView("se_verifyamt", i);
            getView().updateView("se_verifytaxamt", i);
        }
    }

    /**
     * 根据匹配条件分组，按分摊逻辑进行分摊预览
     *
     * @param map       分组结果，key为应付单分录，value为关联单据列表
     * @param resultMsg 错误信息
     */
    private Map<Long, BigDecimal[]> getVerifyAmt(Map<DynamicObject, List<DynamicObject>> map, StringBuilder resultMsg) {
        // The share standard, target currency, share date and exchange helper are read once and
        // reused for every payable line.
        String dividestandard = (String) this.getModel().getValue("sharestandard");
        DynamicObject shareCurrency = (DynamicObject) this.getModel().getValue("sharecurrency");
        Date bizdate = (Date) getModel().getValue("sharedate");
        // For each matched payable line, builds a share model over its linked entries and adds
        // each entry's share to a running total keyed by the entry id.
        IStandardAmtExchange ichange = this.getIExchange();
        Map<Long, BigDecimal[]> shareCostMap = new HashMap<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : map.entrySet()) {
            DynamicObject mainBill = entry.getKey();
            DynamicObject material = mainBill.getDynamicObject("material");
            long expenseitemId = mainBill.getLong("expenseitem_id");
            // A zero expense item id means the line shares by material instead of by expense item.
            boolean materialFeeShare = expenseitemId == 0L;
            // In material mode the list is filtered in place, so the caller's map value loses the
            // non-matching entries too.
            List<DynamicObject> asstBills = checkAsstBills(entry.getValue(), materialFeeShare, material);
            // The label starts with a comma so it reads as a suffix after the bill number in
            // messages.
            String name = ",";
            DynamicObject expenseitem = mainBill.getDynamicObject("expenseitem");
            if (materialFeeShare) {
                String content = String.format(ResManager.loadKDString("物料:%1$s", "FeeShareInitPlugin_17", "fi-cal-formplugin")
                        , (material.get("name")));
                name += content;

            } else {
                String content = String.format(ResManager.loadKDString("费用项目:%1$s", "FeeShareInitPlugin_18", "fi-cal-formplugin")
                        , (expenseitem.get("name")));
                name += content;

            }
            // A payable line with no linked entry left adds a message naming its bill and is
            // skipped.
            if (asstBills.isEmpty()) {
                String msg = String.format(
                        ResManager.loadKDString("\r\n应付单编号：%1$s分摊失败,未找到匹配关联数据",
                                "FeeShareInitPlugin_5", "fi-cal-formplugin"),
                        ((DynamicObject) mainBill.getParent()).getString("billno") + name);
                resultMsg.append(msg);
                continue;
            }

            AmtShareParams param = new AmtShareParams();
            DynamicObject mainParentBill = (DynamicObject) mainBill.getParent();
            BigDecimal interCostAmt = mainBill.getBigDecimal("intercostamt");
            // A non-zero inter-cost amount is shared in the parent's base currency at its
            // exchange-rate date, and the same figure is used as both the untaxed and taxed total.
            if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0) {
                param.setIsInterCostAmt(Boolean.TRUE);
                param.setBizdate(mainParentBill.getDate("exratedate"));
                param.setSourcecurrency(mainParentBill.getDynamicObject("basecurrency"));
                param.setTotalsourceamt(interCostAmt);
                param.setTotalsourcetaxamt(interCostAmt);
            } else {
                param.setIsInterCostAmt(Boolean.FALSE);
                param.setBizdate(bizdate);
                param.setSourcecurrency(mainParentBill.getDynamicObject("currency"));
                param.setTotalsourceamt(mainBill.getBigDecimal("e_amount"));
                param.setTotalsourcetaxamt(mainBill.getBigDecimal("e_pricetaxtotal"));
            }
            param.setDividestandard(dividestandard);
            param.setExchange(ichange);
            param.setSharebills(asstBills);
            AmtShareModel sharemodel = new AmtShareModel(param);
            BigDecimal[] tempFee = null;
            // Totals add up across payable lines: if entry 101 gets 30 and 33.9 from one line and
            // 20 and 22.6 from another, its stored pair becomes 50 and 56.5.
            for (DynamicObject asstBill : asstBills) {
                long asstBillId = (Long) asstBill.get("id");
                // 分摊不含税金额
                BigDecimal shareCost = sharemodel.getSharedBillAmt(asstBillId, shareCurrency);
                BigDecimal shareTaxCost = sharemodel.getSharedBillTaxAmt(asstBillId, shareCurrency);
                tempFee = shareCostMap.get(asstBillId);
                if (tempFee == null) {
                    tempFee = new BigDecimal[]{shareCost, shareTaxCost};
                } else {
                    tempFee = new BigDecimal[]{shareCost.add(tempFee[0]), shareTaxCost.add(tempFee[1])};
                }
                // Only expense-item shares are checked, and only for entries isUpdateCostAjust
                // marks; the checks short-circuit in this order.
                if (!(materialFeeShare) && isUpdateCostAjust(asstBill) && judgeFailShare(asstBill, mainBill, resultMsg, tempFee)) {
                    break;
                }
                // After a break the failing entry's new total is not stored and the rest of this
                // line's entries are skipped, while earlier entries keep their added shares.
                shareCostMap.put(asstBillId, tempFee);
            }

        }
        return shareCostMap;
    }

    /**
     * 关联单据是否已出凭证、业务日期是否早于当前期间结束日，或者账户类型是否为快进快出或移动加权平均
     */
    private boolean isUpdateCostAjust(DynamicObject asstBill) {
        // True when any one of three conditions holds; the flags and account type are read from
        // the entry and its parent record.
        DynamicObject asstParentBill = (DynamicObject) asstBill.getParent();
        Date bizDate = asstParentBill.getDate("bizdate");
        // Any one of the five voucher or carry-over flags on the parent record counts.
        boolean isCher = asstParentBill.getBoolean("isfeevoucher") || asstParentBill.getBoolean("isfivoucher")
                || asstParentBill.getBoolean("iscostcarryover") || asstParentBill.getBoolean("istempvoucher")
                || asstParentBill.getBoolean("isdischargevoucher");
        // Moving weighted average and FIN_FOUT account types also count.
        boolean realTime = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(asstBill.getString("accounttype"))
                || AccountTypeEnum.FIN_FOUT.getValue().equals(asstBill.getString("accounttype"));
        // A business date before the organization's current period end counts: with a period end
        // on the 31st, a date on the 15th returns true.
        boolean bizDateFlag = bizDate.compareTo(getMaxPeriodDateByOrgid(getCalOrg().longValue())) < 0;
        return bizDateFlag || realTime||isCher;

    }

    /**
     * Returns the same list it receives, trimmed in place in material mode; in expense-item mode
     * it is returned untouched.
     */
    private List<DynamicObject> checkAsstBills(List<DynamicObject> value, boolean materialFeeShare,
            DynamicObject material) {
        // 按物料分摊时只保留与应付单物料相同的关联单据
        if (materialFeeShare) {
            long apBillMaterialId = material.getLong("id");
            DynamicObject costRecord = null;
            Iterator<DynamicObject> iterator = value.iterator();
            while (iterator.hasNext()) {
                costRecord = iterator.next();
                // Entries whose material id differs from the payable line's material are removed
                // through the iterator.
                if (costRecord.getLong("material_id") != apBillMaterialId) {
                    iterator.remove();
                }
            }
        }
        // The list may be empty after filtering, which getVerifyAmt reports as a failed match.
        return value;
    }

    /**
     * 判断分摊后是否满足条件,满足管控提示
     *
     * @param asstBill     关联单据
     * @param resultMsg    提示信息
     * @param totalShareCost 分摊后成本
     *
     */
    private Boolean judgeFailShare(DynamicObject asstBill, DynamicObject mainBill, StringBuilder resultMsg, BigDecimal[] totalShareCost) {
        //根据是否支持含税金额选择校验的分摊金额
        BigDecimal materialCost = getFieldCost(asstBill, "materialcost");
        BigDecimal processcost = getFieldCost(asstBill, "processcost");
        BigDecimal manufacturecost = getFieldCost(asstBill, "manufacturecost");
        BigDecimal resource = getFieldCost(asstBill, "resource");
        BigDecimal standardcost = getFieldCost(asstBill, "standardcost");
        BigDecimal totalsharefee = getFieldCost(asstBill, "totalsharefee");
        //基本数量
        BigDecimal baseqty = getFieldCost(asstBill, "baseqty");
        // The cost fields plus the shared amount (taxed if the organization supports tax amounts,
        // else untaxed) are summed, then multiplied by the base quantity.
        BigDecimal addAll = null;
        if (isSupppotTaxAmt()) {
            addAll = materialCost.add(processcost).add(manufacturecost).add(resource).add(standardcost).add(totalsharefee).add(totalShareCost[1]).multiply(baseqty);

        } else {
            addAll = materialCost.add(processcost).add(manufacturecost).add(resource).add(standardcost).add(totalsharefee).add(totalShareCost[0]).multiply(baseqty);
        }
        // A negative product means cost and quantity have opposite signs: costs of 100 plus a
        // share of -150 with quantity 2 gives -100, so true is returned and a message added.
        boolean isSuccess = addAll.compareTo(BigDecimal.ZERO) < 0;
        if (isSuccess) {
            DynamicObject asstParentBill = (DynamicObject) asstBill.getParent();
            String msg = ResManager.loadKDString(
                    "\r\n应付单编号：%1$s,费用项目:%2$s\r\n核算成本记录编号%3$s,第%4$s分录行,分摊后实际成本与基本数量方向不一致，分摊失败",
                    "FeeShareInitPlugin_51", "fi-cal-formplugin");
            // The message gets the payable bill number, the expense item object, the cost record
            // number and the entry's seq value.
            msg = String.format(msg, ((DynamicObject) mainBill.getParent()).getString("billno")
                    , mainBill.getDynamicObject("expenseitem"), asstParentBill.getString("billno")
                    , asstBill.get("seq"));
            resultMsg.append(msg);
        }
        return isSuccess;


    }

    /**
     * 当前核算组织是否支持含税金额
     */
    private boolean isSupppotTaxAmt() {
        // Reads the supporttaxamt flag from the policy of the organization's enabled main cost
        // account.
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        Object calOrgId = calOrg.getPkValue();
        QFilter qFilter = new QFilter("calorg", "=", calOrgId);
        qFilter.and("enable", "=", "1");
        qFilter.and("ismainaccount", "=", "1");
        // queryOne expects a single matching cost account; its result is read without a null
        // check.
        DynamicObject mainCostAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.supporttaxamt", qFilter.toArray());
        return mainCostAccount.getBoolean("calpolicy.supporttaxamt");
    }


    /**
     * Null field values count as zero so the additions in judgeFailShare can't fail on a missing
     * amount.
     */
    public BigDecimal getFieldCost(DynamicObject asstBill, String field) {
        BigDecimal fieldCost = asstBill.getBigDecimal(field);
        return fieldCost == null ? BigDecimal.ZERO : fieldCost;
    }

    // 获取指定核算组织的期间结束日
    private Date getMaxPeriodDateByOrgid(long calorg) {
        // Looks in the map first; on a miss asks AccountingSysHelper for the current period's end
        // date of the organization.
        Date orgmaxdate = orgMaxDate.get(calorg);
        if (orgmaxdate == null) {
            orgmaxdate = AccountingSysHelper.getCurrentPeriodMaxDateByOrg(calorg);
            // A missing date means there is no usable cost book for the organization, so the
            // operation stops with a business error.
            if (orgmaxdate == null) {
                throw new KDBizException(ResManager.loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化"
                        , "FeeSharePrepare_16", "fi-cal-formplugin"));
            }
        }
        return orgmaxdate;
    }
}
