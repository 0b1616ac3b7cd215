/*
 * Form-plugin base for sharing fees from payable bill detail entries (the main side) onto cost
 * record entries (the auxiliary side). The grids, selections and field values all live in the form
 * model and view; no state is kept in the plugin itself. bindShareCurrencyAndTable fills the share
 * currency and exchange-rate table from the accounting organisation. Both values must be present
 * before getIExchange and bindMainEntryCost run, because those methods throw without them. For
 * matching, getMatchResultMap checks the selected rows against the database, reloads their bills
 * with only the selected entries, and passes both sides to the match-rule algorithm.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.matchrule.MatchResult;
import kd.fi.cal.business.matchrule.MatchRuleAlgorithm;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.FeeShareHelper;

/**
 * The constants are the field, grid and parameter keys that this class and its subclasses read
 * from the model.
 */
public class FeeShareParent extends AbstractFormPlugin {
    protected static final String SHARECURRENCY = "sharecurrency";
    protected static final String EXRATETABLE = "exratetable";
    protected static final String CONVERTMODE = "convertmode";
    protected static final String MAINFILTERGRID = "mainfiltergrid";
    protected static final String ASSTFILTERGRID = "asstfiltergrid";
    protected static final String SHARESTANDARD = "sharestandard";
    protected static final String SHARETYPE = "sharetype";
    protected static final String MATCHINGCONDITION = "matchingcondition";
    protected static final String CALORG = "calorg";
    protected static final String MAINCALORG = "mainorg";
    protected static final String SHARESETTING = "sharesetting";
    protected static final String THISVERIFYLOG = "thisverifylog";
    protected static final String HISVERIFYLOG = "historyverifylog";
    protected static final String VERIFYPREVIEW = "verifypreview";
    protected static final String MAIN_GRIDTABLE = "mentry";
    protected static final String ME_BILLID = "me_billid";
    protected static final String ME_BILLENTRYID = "me_billentryid";
    protected static final String ASST_GRIDTABLE = "sentry";
    protected static final String SE_BILLID = "se_billid";
    protected static final String SE_BILLENTRYID = "se_billentryid";
    protected static final String SE_CALENTRYID = "se_calentryid";
    protected static final String SHAREDATE = "sharedate";
    protected static final String QUERYPANEL = "querypanel";
    protected static final String BTNQUERY = "query";
    protected static final String PURSHARETYPENUM = "HXLB_YS_05";
    protected static final String SHARENUM = "shareNum";
    protected static final String MAINQFILTER = "mainQfilter";
    protected static final String ASSTQFILTER = "asstQfilter";

    /**
     * Builds the comma-separated select list for payable bills, mixing header fields with fields
     * prefixed by detailentry. The last segment ends without a comma, so the string has no
     * trailing separator.
     */
    protected String getMainBillFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("id,detailentry.id,detailentry.expenseitem,billno,bizdate,bookdate,");
        sb.append("asstacttype,asstact,currency,detailentry.e_amount,detailentry.e_pricetaxtotal,billtypeid,detailentry.corebilltype,detailentry.corebillno,");
        sb.append("detailentry.corebillid,detailentry.corebillentryid,sourcebilltype,sourcebillno,sourcebillid,detailentry.e_sourcebillentryid,");
        sb.append("detailentry.material,detailentry.seq,");
        sb.append("basecurrency,exratedate,detailentry.intercostamt,org");
        return sb.toString();
    }

    /**
     * Picks the field list by entity name; any name other than the two handled ones gives an empty
     * string rather than an error.
     */
    protected String getBillFields(String bill) {
        String finalStr = "";
        if ("ap_finapbill".equals(bill)) {
            finalStr = getMainBillFields();
        } else if ("cal_costrecord".equals(bill)) {
            finalStr = FeeShareHelper.getCostRecordFields();
        }

        return finalStr;
    }

    /**
     * Returns true if any one of three conditions holds. The main bill's bizdate is strictly
     * before the given period date, or the auxiliary bill's account type is moving-add-average or
     * FIN_FOUT, or one of five voucher or carry-over flags is set on the main bill. For example, a
     * bizdate equal to orgMaxPeriodDate makes only the date condition false.
     */
    protected boolean isUpdateCostAjust(Date orgMaxPeriodDate, DynamicObject mainbill, DynamicObject asstbill) {
        Date bizDate = mainbill.getDate("bizdate");
        boolean isCher = mainbill.getBoolean("isfeevoucher") || mainbill.getBoolean("isfivoucher") || mainbill.getBoolean("iscostcarryover") || mainbill.getBoolean("istempvoucher") || mainbill.getBoolean("isdischargevoucher");
        boolean realTime = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(asstbill.getString("accounttype")) || AccountTypeEnum.FIN_FOUT.getValue().equals(asstbill.getString("accounttype"));
        boolean bizDateFlag = bizDate.compareTo(orgMaxPeriodDate) < 0;

        return bizDateFlag || realTime || isCher;
    }

    /**
     * Returns null when no share type is chosen, so callers must handle the null before comparing
     * numbers.
     */
    protected String getShareType() {
        DynamicObject shareType = (DynamicObject) this.getModel().getValue(SHARETYPE);
        if (shareType == null) {
            return null;
        }
        return shareType.getString("number");
    }

    /**
     * When the organisation is empty it shows a tip and returns 0 instead of null. checkEsDate
     * then looks up periods for id 0.
     */
    protected Long getCalOrg() {
        DynamicObject calorg = (DynamicObject) this.getModel().getValue(CALORG);
        if (calorg == null) {
            getView().showTipNotification(ResManager.loadKDString("核算组织为空", "FeeShareParent_0", "fi-cal-formplugin"));
            return 0L;
        }
        return (Long) calorg.getPkValue();
    }

    /**
     * The returned indexes are positions in the grid's entry collection; getIdByPage and
     * bindMainEntryCost use them as row indexes.
     */
    protected int[] getSelectIndexs(String billType) {
        EntryGrid mainEntryGrid = this.getControl(billType);
        int[] indexs = mainEntryGrid.getSelectRows();
        return indexs;
    }

    protected DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }

    /**
     * Throws on an empty share standard first, then on a missing share currency, naming the
     * accounting organisation in the message.
     */
    protected void isShareSettingOk() {
        String dividestandard = (String) this.getModel().getValue(SHARESTANDARD);
        if ("".equals(dividestandard)) {
            throw new KDBizException(ResManager.loadKDString("分摊配置没有设置", "FeeShareParent_1", "fi-cal-formplugin"));
        }
        DynamicObject shareCurrency = (DynamicObject) this.getModel().getValue(SHARECURRENCY);
        //分摊币别为空时，需要核算组织维护本位币基础资料
        if (StringUtils.isBlank(shareCurrency)) {
            DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("核算组织【{0}】不存在本位币无法分摊，请维护核算组织本位币基础资料",
                    "FeeShareParent_3", "fi-cal-formplugin"), calOrg.getString("name")));
        }
    }

    /**
     * Does nothing when no organisation is chosen, so the two fields keep their old values.
     * Otherwise it sets both fields from the accounting-system base record, or clears both when
     * none exists.
     */
    protected void bindShareCurrencyAndTable() {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
        if (calOrg == null) {
            return;
        }
        //查询核算体系的本位币和汇率表
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "basecurrrency,exratetable", new QFilter("baseacctorg.id", "=", calOrg.getPkValue()).toArray());
        // setValue inside beginInit/endInit is not treated as a user change, which is why the two
        // updateView calls below are needed to refresh the controls.
        this.getModel().beginInit();
        if (obj == null) {
            this.getModel().setValue(SHARECURRENCY, null);
            this.getModel().setValue(EXRATETABLE, null);
        } else {
            this.getModel().setValue(SHARECURRENCY, obj.getDynamicObject("basecurrrency").getLong("id"));
            this.getModel().setValue(EXRATETABLE, obj.getDynamicObject("exratetable").getLong("id"));
        }
        this.getModel().endInit();
        getView().updateView(SHARECURRENCY);
        getView().updateView(EXRATETABLE);
    }

    /**
     * For each selected main row, chooses the amounts to share and converts them to the share
     * currency with getIExchange. It then writes the results into me_verifyamt and
     * me_verifytaxamt. getIExchange throws if the share currency or rate table is missing, so this
     * must follow bindShareCurrencyAndTable.
     */
    protected void bindMainEntryCost() {
        DynamicObjectCollection mainGridTable = this.getModel().getEntryEntity(MAIN_GRIDTABLE);
        IStandardAmtExchange ichange = this.getIExchange();
        int[] mainGridTableIndex = this.getSelectIndexs(MAIN_GRIDTABLE);
        for (int index : mainGridTableIndex) {
            DynamicObject meMainCurrency = null;
            BigDecimal apAmount = null;
            BigDecimal apTaxAmount = null;
            Date bizdate = null;
            //费用承担内部成本金额不为空或不等于0时，以费用承担内部成本金额为分摊基数；否则，以原币金额和含税金额为分摊基数
            BigDecimal apInterCostAmt = (BigDecimal) this.getModel().getValue("me_intercostamt", index);
            // Example: if me_intercostamt is 100, both amounts become 100, converted from the
            // row's local currency at its exchange-rate date. If it is null or 0, the row's
            // original and tax-inclusive amounts are converted from the row currency at the form's
            // share date.
            if (apInterCostAmt != null && apInterCostAmt.compareTo(BigDecimal.ZERO) != 0) {
                apTaxAmount = apInterCostAmt;
                apAmount = apInterCostAmt;
                meMainCurrency = (DynamicObject) mainGridTable.get(index).get("me_localcurrency");
                bizdate = (Date) mainGridTable.get(index).get("me_exratedate");
            } else {
                meMainCurrency = (DynamicObject) mainGridTable.get(index).get("me_currency");
                apAmount = (BigDecimal) this.getModel().getValue("me_amount", index);
                apTaxAmount = (BigDecimal) this.getModel().getValue("me_taxamount", index);
                bizdate = (Date) this.getModel().getValue(SHAREDATE);
            }
            // Written in init mode, so the rows are refreshed by hand right after.
            this.getModel().beginInit();
            //重新计算分摊依据金额
            this.getModel().setValue("me_verifyamt", ichange.exchangeToStandardAmt(apAmount, meMainCurrency, bizdate), index);
            this.getModel().setValue("me_verifytaxamt", ichange.exchangeToStandardAmt(apTaxAmount, meMainCurrency, bizdate), index);
            this.getModel().endInit();
            this.getView().updateView("me_verifyamt", index);
            this.getView().updateView("me_verifytaxamt", index);
        }
    }

    /**
     * The main grid is checked first, so when neither grid has a selection the error asks for main
     * bills.
     */
    protected void checkBillSelect() {
        int[] mainGridTableIndex = this.getSelectIndexs(MAIN_GRIDTABLE);
        int[] asstGridTableIndex = this.getSelectIndexs(ASST_GRIDTABLE);
        if (mainGridTableIndex.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请勾选主方单据", "FeeShareParent_4", "fi-cal-formplugin"));
        } else if (asstGridTableIndex.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请勾选辅方单据", "FeeShareParent_5", "fi-cal-formplugin"));
        }
    }

    /**
     * Loads the selected main and auxiliary bills, already checked and trimmed to the selected
     * entries, and runs the rule chosen in the matching-condition field over them. The rule's
     * result map is returned unchanged.
     */
    protected Map<DynamicObject, List<DynamicObject>> getMatchResultMap() {
        Object matchruleid = this.getModel().getValue(MATCHINGCONDITION);
        //获取主方单据
        Collection<DynamicObject> mainBillList = this.getBillFromPage(MAIN_GRIDTABLE, ME_BILLID, ME_BILLENTRYID, "ap_finapbill", "detailentry");
        //获取辅方单据
        Collection<DynamicObject> asstBillList = this.getBillFromPage(ASST_GRIDTABLE, SE_BILLID, SE_BILLENTRYID, "cal_costrecord", "entry");
        // Either side being empty means the selected data no longer loads, so the user is asked to
        // refresh.
        if (mainBillList.isEmpty() || asstBillList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据不存在或者已被分摊，请刷新页面", "FeeShareParent_8", "fi-cal-formplugin"));
        }
        //获取匹配规则结果
        MatchRuleAlgorithm matchRule = new MatchRuleAlgorithm(matchruleid, "detailentry", "entry");
        MatchResult resultRule = matchRule.matchRules(mainBillList, asstBillList);
        return resultRule.getResultmap();
    }

    /**
     * Collects bill ids and entry ids from the selected rows and checks them against the database
     * for the entity named in entryName. It then loads the full bills and removes every entry
     * whose id was not selected, so later matching sees only what the user picked.
     */
    private Collection<DynamicObject> getBillFromPage(String gridtable, String id, String entryId, String entryName, String filterEntry) {
        int[] indexs = this.getSelectIndexs(gridtable);
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity(gridtable);
        List<Long> ids = getIdByPage(indexs, entityColl, id);
        List<Long> entryIds = getIdByPage(indexs, entityColl, entryId);
        // entryName carries the entity name; only the two known entities get a database check.
        if ("ap_finapbill".equals(entryName)) {
            //校验主方单据
            checkMainBillEntry(entryIds);
        } else if ("cal_costrecord".equals(entryName)) {
            //校验辅方单据
            checkAsstBillEntry(entryIds);
        }
        Object[] objArray = new Object[ids.size()];
        // Loads the bills with the entity type's full metadata, so entry collections are available
        // for trimming.
        DynamicObject[] mainObj = BusinessDataServiceHelper.load(ids.toArray(objArray), MetadataServiceHelper.getDataEntityType(entryName));
        //根据页面勾选的单据过滤掉数据库分录
        for (DynamicObject dynamicObject : mainObj) {
            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection(filterEntry);
            // Walks backwards so that removing entry i does not shift entries not yet visited.
            for (int i = entryObj.size() - 1; i >= 0; i--) {
                long eId = entryObj.get(i).getLong("id");
                // The long id is autoboxed to Long, and contains compares by value, so it matches
                // the ids read from the grid.
                if (!entryIds.contains(eId)) {
                    entryObj.remove(i);
                }
            }
        }
        return Arrays.asList(mainObj);
    }

    /**
     * Every selected cost-record entry must still exist. For example, 3 selected ids with only 2
     * rows found means the counts differ, and it throws.
     */
    private void checkAsstBillEntry(List<Long> entryIds) {
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord", "entry.id as entryid", new QFilter("entry.id", "in", entryIds).toArray());
        List<Long> finalEntryIds = new ArrayList<>();
        for (DynamicObject dynamicObject : costRecords) {
            finalEntryIds.add(dynamicObject.getLong("entryid"));
        }
        if (entryIds.size() != finalEntryIds.size()) {
            throw new KDBizException(ResManager.loadKDString("数据不存在或者已被分摊，请刷新页面", "FeeShareParent_8", "fi-cal-formplugin"));
        }
    }

    /**
     * Throws if any selected payable detail entry is already marked allocated (isallocate = "1").
     */
    private void checkMainBillEntry(List<Long> entryIds) {
        DynamicObjectCollection dbMainBills = QueryServiceHelper.query("ap_finapbill", "detailentry.id", new QFilter("detailentry.id", "in", entryIds).and("detailentry.isallocate", "=", "1").toArray());
        if (dbMainBills.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("数据不存在或者已被分摊，请刷新页面", "FeeShareParent_8", "fi-cal-formplugin"));
        }
    }

    /**
     * Reads the long field at each index in the order of indexes, so the list lines up with the
     * selection; 32 is only the starting capacity.
     */
    protected List<Long> getIdByPage(int[] indexs, DynamicObjectCollection entityColl, String entryId) {
        List<Long> ids = new ArrayList<>(32);
        for (int index : indexs) {
            long id = entityColl.get(index).getLong(entryId);
            ids.add(id);
        }
        return ids;
    }

    /**
     * Builds the converter from the share currency and the rate table id read from the model. When
     * either is missing it throws the same missing-base-currency message as isShareSettingOk.
     */
    protected StandardAmtExchange getIExchange() {

        DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
        DynamicObject currency = (DynamicObject) this.getModel().getValue(SHARECURRENCY);
        DynamicObject exrateTable = (DynamicObject) this.getModel().getValue(EXRATETABLE);

        // 分摊币别和汇率表不能为空, 后面直接使用exrateTable的主键值，这里做出异常抛出
        if (currency == null || exrateTable == null) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("核算组织【{0}】不存在本位币无法分摊，请维护核算组织本位币基础资料",
                    "FeeShareParent_3", "fi-cal-formplugin"), calOrg.getString("name")));
        }

        IStandardAmtExchange iex = new StandardAmtExchange(currency, Long.valueOf(exrateTable.getLong("id")), "1");

        return (StandardAmtExchange) iex;
    }

    /**
     * Registers the same listener on every named control that exists; names with no control are
     * skipped without error.
     */
    protected void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String str : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * True when the date is strictly before the organisation's current period max date. For
     * example, a date one day earlier gives true, and the same day gives false.
     */
    private boolean checkEsDate(Date date) {
        long calorgId = getCalOrg();
        Date maxDate = getMaxPeriodDateByOrgid(calorgId);
        return date.compareTo(maxDate) < 0;
    }

    /**
     * A null date from the helper means there is no enabled or initialised cost book, and it is
     * reported as a business error.
     */
    private Date getMaxPeriodDateByOrgid(long calorgId) {
        Date maxDate = AccountingSysHelper.getCurrentPeriodMaxDateByOrg(calorgId);
        if (maxDate == null) {
            throw new KDBizException(ResManager.loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化", "FeeShareParent_6", "fi-cal-formplugin"));
        }
        return maxDate;
    }

    /**
     * Rejects a share date before the period date; a share date equal to it passes.
     */
    protected void checkShareDate() {
        Date shareDate = (Date) this.getModel().getValue(SHAREDATE);
        if (checkEsDate(shareDate)) {
            throw new KDBizException(ResManager.loadKDString("分摊日期不能小于组织下所有成本账簿中最大开始期间开始日期！",
                    "FeeShareParent_7", "fi-cal-formplugin"));
        }
    }
}
