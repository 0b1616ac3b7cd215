/*
 * Runs the period-end balance exception summary page. Header filters become a balance filter that
 * an AlgoX job evaluates on a pool thread, either per balance (detailed) or matched to calculation
 * ranges and grouped (HUAFENYIJU). The thread caches the result and leaves its id, or an error
 * text, under the page-cache key cacheId; onProgress polls that key and fills the grid in blocks
 * of 1000 rows. Export turns the selected rows into cost adjustment bills, one per business and
 * bill type, plus balance link records, and sends them to a background job; delete sends bill and
 * balance ids the same way. A query must run before either one, because both read the grid and the
 * cache keys it fills.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.function.MatchCalRangeDataXFunction;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 期末余额异常汇总：按明细或划分依据查询余额，并在后台任务中出单、删单
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    /**
     * Permission item codes passed as the flag argument of chkExportBillPermission, one for export
     * and one for delete. The permission service's result decides whether the operation may go on.
     */
    private static final String EXPORT_BILL = "08Q=15+7DA21";
    private static final String DELETE_BILL = "08Q=4ALTPZ/E";
    /**
     * Operation keys dispatched by afterDoOperation. EXPORTBILL and DELETEBILL also name the
     * toolbar controls that periodChange enables only while the default period is selected.
     */
    private static final String QUERY = "query";
    private static final String REFRESH = "refresh";
    private static final String EXPORTBILL = "exportbill";
    private static final String DELETEBILL = "deletebill";
    /**
     * Header filter field keys. buildBalanceFilter and getCurPeriodAdjFilter read them from the
     * data entity, and the F7 ones are registered in registerListener so beforeF7Select can narrow
     * their lists.
     */
    private static final String CALORG = "calorgfilter";
    private static final String COSTACCOUNT = "costaccountfilter";
    private static final String PERIOD = "periodfilter";
    private static final String STORAGEORG = "storageorgunitfilter";
    private static final String WAREHOUSE = "warehousefilter";
    private static final String LOCATION = "locationfilter";
    private static final String MATERIALFROM = "materialfrom";
    private static final String MATERIALTO = "materialto";
    private static final String CURRENCY = "currencyfilter";
    /**
     * Boolean option. When it is set, only rows with one of four abnormal sign patterns of
     * period-end quantity and cost survive, in loadDetailRowData, loadGroupByRowData and
     * filterFinalDisplayDataSet.
     */
    private static final String ISEXCEDATA = "isexcedata";
    /**
     * QUANTITY and AMOUNT hold option letters. In the loaders, A or empty means no restriction, B
     * zero, C nonzero, D positive, E negative, and F a range taken from qtyfrom/qtyto or
     * amtfrom/amtto.
     */
    private static final String QUANTITY = "quantityfilter";
    private static final String AMOUNT = "amountfilter";
    private static final String AFTERAMOUNT = "afteramount";
    /**
     * Serves both as the model field key checked in chkInputBeforeQuery and as the page-cache key
     * holding the sum type of the last query. Export, delete and onProgress read the cached value,
     * not the current field.
     */
    private static final String SUMTYPE = "sumType";
    /**
     * Page-cache key for the serialized balance filter of the last query, which doRefresh replays.
     */
    private static final String QFILTER = "qfilter";
    /**
     * Column name of the export flag. A balance without a link row has no flag, and the grid shows
     * it as B.
     */
    private static final String EXPORTFLAG = "exportflag";
    private static final String ISEXPORTBILL = "isexportbill";
    /**
     * Page-cache key for the amount precision of the cost account's currency. calculateAdjust uses
     * it as the rounding scale when it spreads a grouped difference.
     */
    private static final String AMT_PRECISION = "amtPrecision";
    private static final String LOT = "lotfilter";
    private static final String PROJECT = "projectfilter";
    private static final String CONFIGUREDCODE = "configuredcodefilter";
    private static final String CALRANGE = "calrangefilter";
    /**
     * Used both as the calrangeid column name and as the map key under which splitCalRange gathers
     * calculation ranges that have entry rows. Those ranges are then grouped by calrangeid itself
     * rather than by their divide basis.
     */
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    /**
     * Row limit of a query. chkInputBeforeQuery rejects null and 0, the detailed job keeps the
     * first partitionSize rows, and loadGroupByRowData stops after reading that many.
     */
    private static final String PARTITIONSIZE = "partitionsize";
    /**
     * Link columns kept after joining balances to balance-cost-adjust rows. margin is the
     * adjustamt alias from getBalCostAdjustFields, and exportflag is produced by
     * balAdjJoinCurCostAdjDs.
     */
    private static final String[] fields2 = {"balanceid", "costadjustbillid", "costadjustbillno", "exportflag", "margin"};
    /**
     * Added to the row index passed to calculateAdjust for balance-level exports. A message raised
     * for those records therefore reports grid size + 1000 + position + 1, a number past the
     * grid's own rows.
     */
    private static final int BATCHSIZE = 1000;

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
    /**
     * Always placed in the first groupBy of groupByDivideAndDimension, whatever the divide basis
     * is.
     */
    private static final String[] special = {"material", "ownertype"};
    /**
     * Page-cache key of the progress percent. Query steps write 0, 15, 25, 50 and 75; onProgress
     * copies the value to the bar and removes it once the result is consumed.
     */
    private static final String BAR_KEY = "processbar_key";
    /**
     * Chosen once, when the class loads, from CalBalanceModelHelper.isNewBalance(). addMapRow and
     * the group entry builders use it, while most other methods call isNewBalance() again and pick
     * cal_bal or cal_balance themselves.
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

    /**
     * Adds F7 hooks for the header filters and the billtype column. It also wires grid hyperlink
     * clicks to hyperLinkClick and the progress bar to onProgress, which is how the asynchronous
     * query result reaches the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, CALORG, COSTACCOUNT, PERIOD, STORAGEORG, WAREHOUSE, LOCATION, "billtype", MATERIALFROM, MATERIALTO, CALRANGE);
        EntryGrid entryentity = (EntryGrid) this.getView().getControl("entryentity");
        entryentity.addHyperClickListener(this);

        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * A control the form lacks comes back null and is skipped, so the name list can include
     * optional fields.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String controlName : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(controlName);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Only the costadjustbillno column reacts. The bill id is read from the hidden
     * costadjustbillid column of the same row, and the bill opens in a new main tab in edit
     * status.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();// 获取当前所点击的字段
        if ("costadjustbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            Long costadjustbillid = (Long) this.getModel().getValue("costadjustbillid",rowIndex);
            BillShowParameter param = new BillShowParameter();
            param.setFormId("cal_costadjust_subentity");
            param.setPkId(costadjustbillid);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setStatus(OperationStatus.EDIT);
            this.getView().showForm(param);
        }
    }

    /**
     * Defaults the accounting org from the user's permitted orgs: the current org when it is in
     * the list, otherwise the first one. When the helper returns null the current org is used; an
     * empty list leaves the field unset. The method then defaults the cost account, currency and
     * period, and keeps the result panels hidden until the first query.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long orgId = RequestContext.get().getOrgId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Export and delete read the user id back from the cache for their permission checks and
        // job parameters.
        this.getPageCache().put("userId", String.valueOf(userId));
        this.getPageCache().put("orgId", String.valueOf(orgId));
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
        if (calorgList != null && calorgList.size() > 0) {
            if (calorgList.contains(orgId)) {
                this.getModel().setValue(CALORG, orgId);
                this.getModel().setValue("mainorg", orgId);
            } else {
                this.getModel().setValue(CALORG, calorgList.get(0));
                this.getModel().setValue("mainorg", calorgList.get(0));
            }
            this.getView().updateView(CALORG);
            this.getView().updateView("mainorg");
        }
        if (calorgList == null) {
            this.getModel().setValue(CALORG, orgId);
            this.getModel().setValue("mainorg", orgId);
        }
        // The cost account is derived from the org that OrgHelper.getCalOrgByUserOrg returns for
        // the user. That org is computed separately from the CALORG value set just above.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_excebalancesumlist");

        this.setCostAccountByCalOrg(calOrgId);
        // Expands the filter panel and hides the result panels; afterDoOperation reverses both
        // after a query.
        Container control = (Container) this.getControl("flexpanelap1");
        control.setCollapse(false);
        this.getView().setVisible(false,"advconap");
        this.getView().setVisible(false,"flexpanelap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
    }

    /**
     * Applying a saved scheme may change the cost account, so currency, precision and the current
     * period are recomputed.
     */
    @Override
    protected void afterSelScheme() {
        super.afterSelScheme();
        costAccountChange();
    }

    @Override
    protected void afterAddScheme() {
        super.afterAddScheme();
    }

    /**
     * 根据核算组织带出成本账簿、币别、期间等
     *
     * @param calOrg 核算组织
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        // Looks up the org's cost account and, through its calculation policy, fills currency,
        // calculation system, policy and current period. When the org has no cost account, only
        // the cost account field is cleared and the other fields keep their values.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            // Currency comes from the first policy row queried here. calsystem and calpolicy are
            // copied only when the cost account holds them.
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
            this.getModel().setValue(COSTACCOUNT, costAccount.getLong("id"));
            if (coll != null && coll.size() > 0) {
                this.getModel().setValue(CURRENCY, coll.get(0).get("currency"));
            }
            if (costAccount.get("calsystem") != null) {
                this.getModel().setValue("calsystem", costAccount.get("calsystem"));
            }
            if (costAccount.get("calpolicy") != null) {
                this.getModel().setValue("calpolicy", costAccount.get("calpolicy"));
            }
            // The current period becomes the default. defaultperiodid is cached as 0 when there is
            // none, so periodChange then treats a period chosen later as non-default and disables
            // export and delete.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            long periodid = 0;
            if (period != null) {
                periodid = period.getLong("id");
                this.getModel().setValue(PERIOD, period.getPkValue());
            }
            this.getPageCache().put("defaultperiodid", String.valueOf(periodid));
            // 获取币别精度
            Long policyID = (Long) costAccount.getLong("calpolicy");
            // The policy is loaded in full to reach the currency's amtprecision. Its id and
            // precision go to the page cache for createCostAdjustHead, the grid rows and
            // calculateAdjust.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID,"cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");
            Long currencyid = currency.getLong("id");
            this.getPageCache().put(CURRENCY, currencyid.toString());
            this.getPageCache().put(AMT_PRECISION,String.valueOf(currency.getInt("amtprecision")));
        } else {
            this.getModel().setValue(COSTACCOUNT, null);
        }
    }

    /**
     * Dispatches on the changed property name. rowIndex comes from the first change-set entry and
     * matters only for afteramount edits in the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (CALORG.equals(propertyName)) {
            calOrgChanged();
            // Calculation ranges belong to a cost account (see the CALRANGE F7 filter), so
            // changing the org or the account drops the chosen ranges.
            this.getModel().setValue(CALRANGE,null);
        } else if (COSTACCOUNT.equals(propertyName)) {
            costAccountChange();
            this.getModel().setValue(CALRANGE,null);
        } else if (PERIOD.equals(propertyName)) {
            periodChange();
        } else if (MATERIALFROM.equals(propertyName)) {
            materialFromChange();
        } else if (ISEXCEDATA.equals(propertyName)) {
            qtyAndAmtChange();
        } else if (AFTERAMOUNT.equals(propertyName)) {
            afterAmountChange(rowIndex);
        } else if("biztype".equals(propertyName)){
            biztypeChange( e);
        } else if (STORAGEORG.equals(propertyName)) {
            storageOrgChanged();
        } else if (WAREHOUSE.equals(propertyName)) {
            warehouseChanged();
        }
    }

    /**
     * Runs before an edited amount or quantity bound is posted. The posted text is parsed as
     * BigDecimal and compared with the other bound already in the model; an empty entry passes
     * without a check. For example, with amtto 100 in the model, posting 150 into amtfrom gives
     * 150 > 100 and the postback is cancelled.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        if (source instanceof AmountEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((AmountEdit) source).getKey();
            if ("amtfrom".equals(key)) {
                BigDecimal amtFrom = new BigDecimal((String) e.getValue());
                BigDecimal amtTo = (BigDecimal) this.getModel().getValue("amtto");
                amtFromToChanged(e, key, amtFrom, amtTo);
            } else if ("amtto".equals(key)) {
                BigDecimal amtFrom = (BigDecimal) this.getModel().getValue("amtfrom");
                BigDecimal amtTo = new BigDecimal((String) e.getValue());
                amtFromToChanged(e, key, amtFrom, amtTo);
            }
        } else if (source instanceof DecimalEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((DecimalEdit) source).getKey();
            if ("qtyfrom".equals(key)) {
                BigDecimal qtyFrom = new BigDecimal((String) e.getValue());
                BigDecimal qtyTo = (BigDecimal) this.getModel().getValue("qtyto");
                qtyFromToChanged(e, key, qtyFrom, qtyTo);
            } else if ("qtyto".equals(key)) {
                BigDecimal qtyFrom = (BigDecimal) this.getModel().getValue("qtyfrom");
                BigDecimal qtyTo = new BigDecimal((String) e.getValue());
                qtyFromToChanged(e, key, qtyFrom, qtyTo);
            }
        }
    }

    /**
     * 金额区间检查
     *
     * @param e        事件对象
     * @param key      修改的字段
     * @param amtFrom  金额从
     * @param amtTo    金额至
     */
    private void amtFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal amtFrom, BigDecimal amtTo) {
        // Checks only when both bounds are present. Cancelling the postback and refreshing the
        // field makes the editor show the model's previous value again.
        if (amtFrom != null && amtTo != null && (amtFrom.compareTo(amtTo) > 0)) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("金额从必须大于等于金额至",
                    "ExceCostSummaryBillPlugin_29",
                    "fi-cal-formplugin");
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * 数量区间检查
     *
     * @param e        事件对象
     * @param key      修改的字段
     * @param qtyFrom  数量从
     * @param qtyTo    数量至
     */
    private void qtyFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal qtyFrom, BigDecimal qtyTo) {
        // Same rule as amtFromToChanged, applied to the quantity range: with qtyto 5 in the model,
        // a posted qtyfrom of 8 is rejected.
        if (qtyFrom != null && qtyTo != null && (qtyFrom.compareTo(qtyTo) > 0)) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("数量从必须大于等于数量至",
                    "ExceCostSummaryBillPlugin_40",
                    "fi-cal-formplugin");
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * 仓库变化以后，货位改为空
     */
    private void warehouseChanged() {
        // The location F7 lists only locations of the chosen warehouses, so a stale location is
        // cleared.
        this.getModel().setValue(LOCATION, null);
    }

    /**
     * 库存组织变化以后，仓库改为空
     */
    private void storageOrgChanged() {
        // The warehouse F7 is built from the chosen storage orgs, so the warehouse selection is
        // cleared along with them.
        this.getModel().setValue(WAREHOUSE, null);
    }

    /**
     * 业务类型变化以后，根据业务类型自动带出单据类型
     * @param e 属性变化事件
     */
    private void biztypeChange(PropertyChangedArgs e) {
        // An emptied business type is put back to its old value on the current grid row. The row's
        // billtype is then set from the business type: A maps to one standard bill type number,
        // and every other value maps to the other. queryOne must find that bill type, because its
        // id is read at once.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if(newValue == null || "".equals((String) newValue)){
            this.getModel().setValue("biztype",oldValue,rowIndex);
        }
        String biztype = (String) this.getModel().getValue("biztype");
        QFilter q = null;
        if(biztype.equals("A")){
            q = new QFilter("number","=","im_PurInBill_STD_BT_S");
        }else{
            q = new QFilter("number","=","im_SalOutBill_STD_BT_S");
        }
        Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
        this.getModel().setValue("billtype",billtypeId,rowIndex);
    }

    /**
     * 核算组织变化以后，联动成本账簿
     */
    private void calOrgChanged() {
        // Clears the storage org, since its F7 lists only storage orgs of the chosen accounting
        // org. With an org present, the cost account and its dependants are reloaded; without one,
        // cost account, currency and period are emptied.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);

        // 核算组织改变后，清空库存组织
        this.getModel().setValue(STORAGEORG, null);

        if (calOrg != null) {
            this.getModel().setValue("mainorg", calOrg);
            setCostAccountByCalOrg((Long) calOrg.getPkValue());
        } else {
            this.getModel().setValue(COSTACCOUNT, null);
            this.getModel().setValue(CURRENCY, null);
            this.getModel().setValue(PERIOD, null);
        }
    }


    /**
     * 调整后金额变化时
     *
     * @param rowIndex 行索引
     */
    private void afterAmountChange(int rowIndex) {
        // Keeps margin equal to afteramount minus the row's period-end actual cost: afteramount 50
        // against cost 80 gives -30. Rows start with afteramount 0, so their first margin is minus
        // the cost.
        BigDecimal afterAmount = (BigDecimal) this.getModel().getValue("afteramount", rowIndex);
        BigDecimal periodendactualcost = (BigDecimal) this.getModel().getValue("periodendactualcost", rowIndex);
        this.getModel().setValue("margin", afterAmount.subtract(periodendactualcost), rowIndex);
    }


    /**
     * 期间改变后的操作
     */
    private void periodChange() {
        // Export and delete are enabled only for the period cached as defaultperiodid, and
        // isDefaultperiodid records the same decision as "1" or "0". A cleared period returns
        // before the comparison and leaves the buttons as they were.
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObject period = entity.getDynamicObject(PERIOD);
        if (period == null) {
            this.getModel().setValue(PERIOD, null);
            return;
        }

        String defaultperiodid = this.getPageCache().get("defaultperiodid");
        long periodid = period.getLong("id");
        if (Long.parseLong(defaultperiodid) != periodid) {
            this.getView().setEnable(Boolean.FALSE, EXPORTBILL);
            this.getView().setEnable(Boolean.FALSE, DELETEBILL);
            this.getPageCache().put("isDefaultperiodid", "0");
        } else {
            this.getView().setEnable(Boolean.TRUE, EXPORTBILL);
            this.getView().setEnable(Boolean.TRUE, DELETEBILL);
            this.getPageCache().put("isDefaultperiodid", "1");
        }
    }

    /**
     * 成本账簿改变后的操作
     */
    private void costAccountChange() {
        // Without a cost account, system, policy, period and currency are emptied. Otherwise the
        // currency comes from the policy, and the current period is set between beginInit and
        // endInit, so the view is refreshed explicitly and defaultperiodid is updated here. When
        // there is no current period, the period is cleared and defaultperiodid keeps its previous
        // value.
        DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        if (costAccountInfo == null) {
            this.getModel().setValue("calsystem", null);
            this.getModel().setValue("calpolicy", null);
            this.getModel().setValue(PERIOD, null);
            this.getModel().setValue(CURRENCY, null);
            return;
        }
        String policyID = costAccountInfo.getString("calpolicy.id");
        loadCurrencyData(policyID);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
        if (period == null) {
            this.getModel().setValue(PERIOD, null);
            return;
        }
        this.getModel().beginInit();
        this.getModel().setValue(PERIOD, period.getPkValue());
        this.getModel().endInit();
        this.getView().updateView(PERIOD);
        long periodid = period.getLong("id");
        this.getPageCache().put("defaultperiodid", String.valueOf(periodid));
    }

    /**
     * 异常数据选项变化后，清空数量和金额过滤
     */
    private void qtyAndAmtChange() {
        // Setting both options to empty makes the loaders treat them like A, with no quantity or
        // amount restriction.
        this.getModel().setValue(QUANTITY, "");
        this.getModel().setValue(AMOUNT, "");
    }

    /**
     * 操作统一入口
     *
     * @param event 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Refuses query and refresh when the new balance model is active and ParamsHelper reports
        // cost-element carry-forward for the cost account; export and delete skip that check. The
        // sum type read here only sets column visibility: calrangeid is hidden for the detailed
        // type.
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        String errorTips = ResManager.loadKDString("只支持分项结转等于否的成本账簿查询余额", "ExceCostSummaryBillPlugin_30", "fi-cal-formplugin");
        String sumType = (String) this.getModel().getValue("sumtype");
        switch (operateKey) {
            case QUERY:
                if (costElementByCostAccount) {
                    this.getView().showErrorNotification(errorTips);
                    return;
                }
                // The bar is shown before doQuery starts the pool thread, because onProgress,
                // fired by the bar, loads the result later. onProgress also hides the bar again.
                this.getView().setVisible(Boolean.TRUE, "progressbarap");
                doQuery();
                Container conQ = (Container) this.getControl("flexpanelap1");
                conQ.setCollapse(true);
                this.getView().setVisible(true,"advconap");
                this.getView().setVisible(true,"flexpanelap");
                if(SumTypeEnum.DETAILED.getValue().equals(sumType)){
                    this.getView().setVisible(Boolean.FALSE,"calrangeid");
                }else{
                    this.getView().setVisible(Boolean.TRUE,"calrangeid");
                }
                break;
            case REFRESH:
                if (costElementByCostAccount) {
                    this.getView().showErrorNotification(errorTips);
                    return;
                }
                doRefresh();
                this.getView().setVisible(true,"advconap");
                this.getView().setVisible(true,"flexpanelap");
                if(SumTypeEnum.DETAILED.getValue().equals(sumType)){
                    this.getView().setVisible(Boolean.FALSE,"calrangeid");
                }else{
                    this.getView().setVisible(Boolean.TRUE,"calrangeid");
                }
                break;
            case EXPORTBILL:
                doExportBillOperation();
                break;
            case DELETEBILL:
                doDeleteBillOperation();
                break;

            default:
                break;
        }
    }

    /**
     * 查询操作，处理控件的可用、隐藏等状态
     */
    private void doQuery() {
        // chkInputBeforeQuery must run first. It caches SUMTYPE, which buildBalanceFilter reads to
        // decide whether the quantity and amount options go into the filter, and it caches the
        // period id used for the periodnum column.
        chkInputBeforeQuery();
        DynamicObject entity = this.getModel().getDataEntity();
        QFilter filter = buildBalanceFilter(entity, true);
        // The serialized filter lets doRefresh repeat the same balance selection without rereading
        // the header filters.
        this.getPageCache().put(QFILTER, filter.toSerializedString());
        loadBalanceDataByFilter(filter, entity.getDynamicObject("costaccountfilter").getLong("id"));
    }

    private void doRefresh() {
        // Does nothing before the first query. The cached filter is replayed, but the period and
        // the export-flag option are read from the model at refresh time.
        String filter = getPageCache().get(QFILTER);
        if (null != filter) {
            QFilter qfilter = QFilter.fromSerializedString(filter);
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            loadBalanceDataByFilter(qfilter, costAccount == null ? 0 : costAccount.getLong("id"));
        }
    }

    /**
     * 批量期末余额 出单/删单 功能权限判断，无权限时抛出异常
     *
     * @param orgId  核算组织ID
     * @param userId 用户ID
     * @param flag   权限标识
     * @param opName 操作名称
     */
    private void chkExportBillPermission(Long orgId, Long userId, String flag, String opName) {
        // A result of zero or below from checkPermission counts as denial and stops the operation
        // with a message naming opName.
        int checkPermission = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG",
                orgId, "/KIUHEXROK3D", "cal_excebalancesumlist", flag);
        if (checkPermission <= 0) {
            String content = String.format(ResManager.loadKDString("您没有%1$s操作的权限",
                    "ExceCostSummaryBillPlugin_32",
                    "fi-cal-formplugin"), opName);
            throw new KDBizException(content);
        }
    }

    /**
     * 出单操作
     */
    private void doExportBillOperation() {
        // Limits the selection to the org's maxnumberentries parameter. It then refuses while an
        // end-balance bill is being processed, when permission is missing, or when any selected
        // balance is already linked to a bill of the chosen period. In HUAFENYIJU mode each row is
        // graded through rowStatus: rows not graded 4 are exported whole by calculateAdjust,
        // balances of rows graded 4 one by one, and everything goes to doExportBillJob.
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
        long calOrgId = calOrg.getLong("id");
        EntryGrid billEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        Integer maxnumberentries = (Integer) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "maxnumberentries");

        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作",
                    "ExceCostSummaryBillPlugin_3",
                    "fi-cal-formplugin"));
        }

        if (selectRows.length > maxnumberentries) {
            throw new KDBizException(ResManager.loadKDString("勾选的条数不能超过参数设置的分录数",
                    "ExceCostSummaryBillPlugin_4",
                    "fi-cal-formplugin"));
        }
        this.checkCalingBill();
        DynamicObject org = (DynamicObject) this.getModel().getValue(CALORG);
        Long orgId = (Long) org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        this.chkExportBillPermission(orgId, userId, EXPORT_BILL, ResManager.loadKDString("出单", "ExceCostSummaryBillPlugin_2", "fi-cal-formplugin"));
        String currency = this.getPageCache().get(CURRENCY);
        // createCostAdjustHead and the grid rows read the currency from the page cache, so it is
        // reloaded from the cost account's policy when the cache has lost it.
        if (null == currency || "".equals(currency)) {
            DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
            if (costAccountInfo != null) {
                String policyID = costAccountInfo.getString("calpolicy.id");
                loadCurrencyData(policyID);
            }
        }

        StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("出单失败：", "ExceCostSummaryBillPlugin_26", "fi-cal-formplugin"));

        String sumType = this.getPageCache().get(SUMTYPE);

        // costAdjustBillMap and costAdjustBillSeqMap are keyed by "biztype_billtype", which gives
        // one bill and one running entry sequence per pair. balanceids collects every balance id
        // sent to the job; balanceCostAdjustBillList holds the link records carrying each adjusted
        // amount.
        Map<String, DynamicObject> costAdjustBillMap = new HashMap<>(16);
        Map<String, Integer> costAdjustBillSeqMap = new HashMap<>(16);
        List<Object> balanceids = new ArrayList<>(16);
        List<DynamicObject> balanceCostAdjustBillList = new ArrayList<>(16);

        // Filled only in HUAFENYIJU mode. The three maps go from balance id to grid row, from grid
        // row to its balance ids, and from grid row to "biztype#billtypeId" for re-exporting
        // single balances.
        Map<Long, Integer> balanceIdAndChosenIndex = new HashMap<>(16);
        Map<Integer, Set<Long>> chosenIndexAndBalanceIds = new HashMap<>(16);
        Map<Integer, String> chosenIndexAndBillBizType = new HashMap<>(16);
        Set<Long> allBalanceIdsForChosen = new HashSet<>(16);

        DynamicObjectCollection total = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        // rowStatus grades each grid row. 0 means not selected and 1 selected. 2 is a grouped row
        // with zero afteramount and nonzero quantity. 3 is such a row that holds a balance whose
        // quantity and cost have opposite signs. 4 is such a row that also holds a balance with
        // zero quantity and nonzero cost.
        int[] rowStatus = new int[total.size()];
        for (int i : selectRows) {
            rowStatus[i] = 1;
            String balanceidsTag = total.get(i).getString("balanceids_tag");
            // balanceids_tag is a comma list; empty pieces become 0 and are skipped, so ",101,102"
            // yields 101 and 102.
            String[] balanceIds = balanceidsTag.split(",");
            for(String balanceIdStr : balanceIds){
                Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                if(balanceId != 0){
                    allBalanceIdsForChosen.add(balanceId);
                }
            }
        }
        if(!allBalanceIdsForChosen.isEmpty()) {
            // Any link row for these balances whose bill belongs to the chosen period means the
            // grid is out of date, so export stops and asks for a refresh.
            QFilter qF = new QFilter("balanceid" , "in" , allBalanceIdsForChosen);
            DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_costadjust", "balanceid,costadjustbillid", new QFilter[]{qF},null);
            Set<Long> costAdjustIds = new HashSet<>(16);
            for(Row row : costaccountDataSet){
                costAdjustIds.add(row.getLong("costadjustbillid"));
            }
            DynamicObject periodObject =  getModel().getDataEntity().getDynamicObject("periodfilter");
            QFilter adjustBillFilter = new QFilter("id","in",costAdjustIds);
            adjustBillFilter.and("period","=",periodObject.getPkValue());
            boolean existsCurPeriodAdjustBill = QueryServiceHelper.exists("cal_costadjustbill",adjustBillFilter.toArray());
            if(existsCurPeriodAdjustBill){
                throw new KDBizException(ResManager.loadKDString("出单失败：数据已出单请刷新后再操作",
                        "ExceExportBillTask_6",
                        "fi-cal-formplugin"));
            }
        }

        DataSet detailDataSet = null;
        if(SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            // Rows with zero afteramount but nonzero total quantity move from 1 to 2 for the
            // deeper check below. Each row also records its balances and its business and bill
            // type pair.
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                DynamicObject row = entryentitys.get(i);
                Set<Long> ids = new HashSet<>(16);
                String balanceIdsStr = row.getString("balanceids_tag");
                String[] balanceIds = balanceIdsStr.split(",");
                for(String balanceIdStr : balanceIds){
                    Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                    if(balanceId != 0){
                        ids.add(balanceId);
                        balanceIdAndChosenIndex.put(balanceId,i);
                    }
                }
                chosenIndexAndBalanceIds.put(i,ids);

                String bizType = row.getString("biztype");
                String billType = String.valueOf(row.getDynamicObject("billtype").get("id"));
                chosenIndexAndBillBizType.put(i,bizType + "#" + billType);

                BigDecimal afteramount = row.getBigDecimal("afteramount");
                BigDecimal periodendqtyTotal = row.getBigDecimal("periodendqty");
                if (afteramount.compareTo(BigDecimal.ZERO) == 0 && (periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) && (rowStatus[i] == 1)) {
                    rowStatus[i] = 2; //2表示该行出现了金额=0，数量！=0的情况，要取相应的分家余额表数据进行进一步的校验
                }
            }
            // Loads only balances of rows at status 2. The quantity and cost fields are
            // baseqty_bal/actualcost_bal or periodendqty/periodendactualcost, depending on the
            // balance model.
            Set<Long> allBalanceIds = new HashSet<>(16);
            for(Map.Entry<Integer,Set<Long>> entry : chosenIndexAndBalanceIds.entrySet()){
                int index = entry.getKey();
                if(rowStatus[index] == 2){
                    allBalanceIds.addAll(chosenIndexAndBalanceIds.get(index));
                }
            }
            Set<Long> specialIds = new HashSet<>(16);
            if(!allBalanceIds.isEmpty()) {
                QFilter qfilter = new QFilter("id", "in", allBalanceIds);
                boolean isNewBal = CalBalanceModelHelper.isNewBalance();
                String qtyField = isNewBal ? "baseqty_bal" : "periodendqty";
                String costField = isNewBal ? "actualcost_bal" : "periodendactualcost";
                DynamicObject[] dys = BusinessDataServiceHelper.load(isNewBal ? "cal_bal" : "cal_balance", "id," + qtyField + "," + costField, new QFilter[]{qfilter});
                for (DynamicObject dy : dys) {
                    BigDecimal periodendqty = dy.getBigDecimal(qtyField);
                    BigDecimal periodendactualcost = dy.getBigDecimal(costField);
                    // A balance with quantity -5 and cost 30, or 5 and -30, moves its row from 2
                    // to 3, and every balance of that row becomes a candidate for the detail
                    // check.
                    Boolean isExce3 = periodendqty.compareTo(BigDecimal.ZERO) < 0 && periodendactualcost.compareTo(BigDecimal.ZERO) > 0;
                    Boolean isExce4 = periodendqty.compareTo(BigDecimal.ZERO) > 0 && periodendactualcost.compareTo(BigDecimal.ZERO) < 0;
                    if (isExce3 || isExce4) {
                        long balanceId = dy.getLong("id");
                        Integer chosenIndex = balanceIdAndChosenIndex.get(balanceId);
                        if (rowStatus[chosenIndex] == 2) {
                            rowStatus[chosenIndex] = 3;//说明这一行确实存在数量和金额方向相反的情况，要再进一步取明细数据进行检查
                        }
                        if (rowStatus[chosenIndex] == 3) {
                            specialIds.addAll(chosenIndexAndBalanceIds.get(chosenIndex));
                        }
                    }
                }
            }
                // The detail query reuses the header filter without the quantity and amount
                // options (fromButton false), limited to the candidate ids. It goes through
                // getBalanceAndCostAdjust with fromPage false, so no progress keys are written.
                if(!specialIds.isEmpty()){
                    DynamicObject entity = this.getModel().getDataEntity();
                    QFilter filters = buildBalanceFilter(entity, false);
                    filters.and("id","in",specialIds);
                    DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
                    detailDataSet = getBalanceAndCostAdjust(filters,SumTypeEnum.DETAILED.getValue(),null,costAccountInfo, false);
                    // A copy is iterated so detailDataSet itself stays unread and can be filtered
                    // again further down.
                    Iterator<Row> detailIterator = detailDataSet.copy().iterator();
                    while(detailIterator.hasNext()){
                        Row row = detailIterator.next();
                        Long balanceId = row.getLong("id");
                        BigDecimal qty = row.getBigDecimal("periodendqty");
                        BigDecimal money = row.getBigDecimal("periodendactualcost");
                        // A balance with zero quantity and nonzero cost, say 0 and 12, moves its
                        // row from 3 to 4.
                        if(BigDecimal.ZERO.compareTo(qty) == 0 && BigDecimal.ZERO.compareTo(money) != 0){
                            Integer index = balanceIdAndChosenIndex.get(balanceId);
                            if(rowStatus[index] == 3){
                                rowStatus[index] = 4;
                            }
                        }
                    }
                }
        }

        Set<Long> errorBalanceIds = new HashSet<>(16);
        // Status 4 is reachable only through the HUAFENYIJU branch, which is also where
        // chosenIndexAndBalanceIds is filled.
        for (int i = 0;i < rowStatus.length;i++) {
            if(rowStatus[i] == 4){
                Set<Long> balanceIds = chosenIndexAndBalanceIds.get(i);
                errorBalanceIds.addAll(balanceIds);
            }
        }

        int i;
        // Every selected row not graded 4 is exported whole, with its grid index used in messages.
        for (i = 0;i < rowStatus.length;i++){
            if(rowStatus[i] != 4){
                if(rowStatus[i] != 0){
                    if(rowStatus[i] != 4){
                        DynamicObject entryentity = total.get(i);
                        calculateAdjust(errorMsg, sumType, costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity, i, true,null);
                    }
                }
            }
        }

        // Exports each balance of a row graded 4 on its own, in detailed form. Its margin is minus
        // its period-end cost, which brings its adjusted cost to 0 (cost 80 gives -80).
        // afteramount is treated as 0, the business and bill type come from the balance's grid
        // row, and balances with zero cost add nothing.
        if(!errorBalanceIds.isEmpty() && detailDataSet != null){
            detailDataSet = detailDataSet.filter(new QFilter("id","in",errorBalanceIds).toString());
            DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(detailDataSet);
            for(int j = 0;j < rows.size();j++){
                DynamicObject entryentity = rows.get(j);
                BigDecimal periodendactualcost1 = entryentity.getBigDecimal("periodendactualcost");
                BigDecimal margin = BigDecimal.ZERO.subtract(periodendactualcost1 == null ? BigDecimal.ZERO : periodendactualcost1);
                entryentity.set("margin",margin);
                if((BigDecimal.ZERO.compareTo(margin)) != 0) {
                    String[] bizBillType = chosenIndexAndBillBizType.get(balanceIdAndChosenIndex.get(entryentity.getLong("id"))).split("#");
                    calculateAdjust(errorMsg, SumTypeEnum.DETAILED.getValue(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity,  i + BATCHSIZE  + j, false,bizBillType);
                }
            }
        }

        // Nothing is written here; the bills and link records are handed to the background job.
        doExportBillJob(balanceids, costAdjustBillMap.values(), balanceCostAdjustBillList, userId, calOrgId);
    }


    /**
     * Refuses export and delete while a bill of this org and cost account, created by end-balance
     * export, has calstatus C. When either header field is empty, the check is skipped.
     */
    private void checkCalingBill() {
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
        DynamicObject accountDyc = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        if (calOrg == null || accountDyc == null) {
            return;
        }
        long calOrgId = calOrg.getLong("id");
        long accountId = accountDyc.getLong("id");
        QFilter filter = this.getBaseFilter(calOrgId, accountId);
        filter.and(new QFilter("calstatus", "=", "C"));
        filter.and(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));

        boolean isCaling = QueryServiceHelper.exists("cal_costadjustbill", filter.toArray());
        if (isCaling) {
            throw new KDBizException(ResManager.loadKDString("存在核算处理状态为处理中的成本调整单，不允许出单或删单",
                    "ExceCostSummaryBillPlugin_35", "fi-cal-formplugin"));
        }
    }

    /**
     * Validates one grid row or balance, finds or starts the bill for its business and bill type,
     * and appends entries. In detailed mode that is one entry per balance; for grouped rows the
     * target difference is spread over the row's balances. normal is false for single balances
     * re-exported from a row graded 4, whose types come from bizBillType, and entry seq runs on
     * per bill through costAdjustBillSeqMap.
     */
    private void calculateAdjust(StringBuilder errorMsg,
                                 String sumType,
                                 Map<String, DynamicObject> costAdjustBillMap,
                                 Map<String, Integer> costAdjustBillSeqMap,
                                 List<Object> balanceids, List<DynamicObject> balanceCostAdjustBillList,
                                 DynamicObject entryentity, int i, boolean normal,String[] bizBillType) {
        BigDecimal afteramount = normal ? entryentity.getBigDecimal("afteramount") : BigDecimal.ZERO;
        BigDecimal marginTotal = entryentity.getBigDecimal("margin");
        BigDecimal periodendqtyTotal = entryentity.getBigDecimal("periodendqty");
        // Quantity and afteramount with opposite signs are rejected in both modes: quantity 10
        // with afteramount -5 raises isExce2, and the message reports i + 1. A zero difference is
        // rejected only in detailed mode.
        Boolean isExce1 = (periodendqtyTotal.compareTo(BigDecimal.ZERO) < 0) && (afteramount.compareTo(BigDecimal.ZERO) > 0);
        Boolean isExce2 = (periodendqtyTotal.compareTo(BigDecimal.ZERO) > 0) && (afteramount.compareTo(BigDecimal.ZERO) < 0);
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType)) {
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ",
                    "ExceCostSummaryBillPlugin_7",
                    "fi-cal-formplugin"), i + 1);
            throw new KDBizException(msg);
        } else if (isExce1 || isExce2) {
            String msg = String.format(ResManager.loadKDString("第%1$s行数量与调整后金额方向不一致不允许出单。",
                    "ExceCostSummaryBillPlugin_8",
                    "fi-cal-formplugin"), i + 1);
            throw new KDBizException(msg);
        } else {
            // normal rows carry their own biztype and a billtype base-data value. The others use
            // the "biztype#id" pair that the caller split.
            String biztype = normal ? entryentity.getString("biztype") : bizBillType[0];
            String fieldKey = "billtype";
            Long billtype = normal ? (Long) getBaseDataValue(entryentity, fieldKey) : Long.parseLong(bizBillType[1]);
            //按照业务类型和单据类型将生成的单据分开
            String billKey = biztype + "_" + billtype;

            DynamicObject costAdjustBill = costAdjustBillMap.get(billKey);
            Integer seq = costAdjustBillSeqMap.get(billKey);
            // The first use of a key creates the bill header and starts its sequence at 1.
            if (costAdjustBill == null) {
                seq = 1;
                costAdjustBill = this.createCostAdjustHead(biztype, billtype);
                costAdjustBillMap.put(billKey, costAdjustBill);
                costAdjustBillSeqMap.put(billKey, seq);
            }
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                //非汇总情况下，一条记录对应一条余额id
                Long balanceId = normal ? entryentity.getLong("balanceid") : entryentity.getLong("id");
                balanceids.add(balanceId);
                QFilter qf = new QFilter("id", "=", balanceId);
                String fields = getBalanceFields(false, false);
                String balName = "cal_balance";
                boolean isNewBalance =  CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    balName = "cal_bal";
                }
                DynamicObject[] dys = BusinessDataServiceHelper.load(balName, fields, new QFilter[]{qf});
                costAdjustBill = this.createCostAdjustEntry(costAdjustBill, entryentity, dys[0], biztype, seq);
                seq += 1;
                costAdjustBillSeqMap.put(billKey, seq);
                //成本调整单和余额中间表的调整金额步骤，不能放在最上面，因为如果上面报错也不需要执行对应的步骤了
                //业务类型为B时差额取反
                marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
                DynamicObject balanceCostAdjustBill = this.createBalanceCostAdjustBill(balanceId.toString(), marginTotal);
                balanceCostAdjustBillList.add(balanceCostAdjustBill);
            } else {
                // The labeled block lets a grouped row with no nonzero-quantity balances leave
                // early, once its zero-quantity balances have been handled.
                splitAdjust:
                {
                    // Drops the tag's first character before splitting, so ",101,102" gives 101
                    // and 102. All of them are queued in balanceids, and those that end with a
                    // zero adjustment are removed again below.
                    List<String> currentEntryBalIds = Arrays.asList(entryentity.getString("balanceids_tag").substring(1).split(","));
                    List<Long> entryBalIds = new ArrayList<>(16);
                    for(String balId : currentEntryBalIds){
                        entryBalIds.add(Long.valueOf(balId));
                    }
                    balanceids.addAll(entryBalIds);
                    QFilter qFilters1 = new QFilter("id", "in", entryBalIds);
                    String periodEndQtyField = "periodendqty";
                    String periodEndActualCostField = "periodendactualcost";
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    if (isNewBalance) {
                        periodEndQtyField = "baseqty_bal";
                        periodEndActualCostField = "actualcost_bal";
                    }
                    // First pass: balances with zero quantity but nonzero cost have their whole
                    // cost written off, and that amount is taken out of the row's remaining
                    // difference. buildBalanceData aliases new-model fields to periodendqty and
                    // periodendactualcost, so the same names work for both models.
                    QFilter priorityQfilter = qFilters1.and(new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "!=", 0));
                    DataSet balanceDataSet1 = this.buildBalanceData(priorityQfilter);
                    Row row1 = null;
                    while (balanceDataSet1.hasNext()) {
                        row1 = balanceDataSet1.next();
                        balanceids.add(row1.getLong("id"));
                        // With a row difference of -150 and such a balance costing 20, margin is
                        // -20 and -130 remains for the other balances. For business type B the
                        // entry and link carry +20.
                        BigDecimal margin = BigDecimal.ZERO.subtract(row1.getBigDecimal("periodendactualcost"));
                        marginTotal = marginTotal.subtract(margin);
                        margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                        costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row1, margin, seq);
                        seq += 1;
                        costAdjustBillSeqMap.put(billKey, seq);
                        DynamicObject balanceCostAdjustBill = this.createBalanceCostAdjustBill(row1.get("id").toString(), margin);
                        balanceCostAdjustBillList.add(balanceCostAdjustBill);
                    }
                    // Second pass, total quantity not zero. Balances with nonzero quantity,
                    // ordered by cost ascending, get a target cost of afteramount / total quantity
                    // (10 decimals, half-up, mode 4) times their quantity, rounded to the currency
                    // precision.
                    if (periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) {
                        Set<Long> equalZero = new HashSet<>(16);
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        DataSet balanceDataSet2 = this.buildBalanceData(normalQfilter).orderBy(new String[]{"periodendactualcost"});
                        List<Map<String, Object>> list = new ArrayList<>(16);
                        BigDecimal costDiff = BigDecimal.ZERO;
                        while (balanceDataSet2.hasNext()) {
                            list = addMapRow(balanceDataSet2, list);
                        }
                        // Returns early when there are no nonzero-quantity balances, since nothing
                        // is left to spread.
                        if (list.isEmpty()) {
                            break splitAdjust;
                        }
                        int amtPrecision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
                        BigDecimal percentMoneyTotal = afteramount.divide(periodendqtyTotal, 10, 4);
                        // Example: afteramount 100, total quantity 3, precision 2, and balances A
                        // (quantity 1, cost 30) and B (quantity 2, cost 50). The price is
                        // 33.3333333333, so A targets 33.33, its margin is 3.33, and costDiff
                        // becomes 3.33.
                        for (int j = 0; j < list.size() - 1; j++) {
                            Map<String, Object> map = list.get(j);
                            BigDecimal periodendqty = (BigDecimal) map.get("periodendqty");
                            BigDecimal periodendactualcost = (BigDecimal) map.get("periodendactualcost");
                            Long entryId = (Long) map.get("id");
                            BigDecimal peerMargin = percentMoneyTotal.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            BigDecimal margin = peerMargin.subtract(periodendactualcost);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costDiff = costDiff.add(margin);
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin, seq);
                                seq += 1;
                                costAdjustBillSeqMap.put(billKey, seq);
                                DynamicObject balanceCostAdjustBill = this.createBalanceCostAdjustBill(map.get("id").toString(), margin);
                                balanceCostAdjustBillList.add(balanceCostAdjustBill);
                            } else {
                                equalZero.add(entryId);
                            }
                        }
                        // The last balance, the one with the highest cost, takes what is left of
                        // the row difference, so the entries add up to it exactly despite
                        // rounding. In the example the row difference is 20 and B gets 20 - 3.33 =
                        // 16.67. For type B the row difference is negated first, matching the
                        // negated per-balance margins.
                        marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
                        BigDecimal lastMargin = marginTotal.subtract(costDiff);
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long) map.get("id");
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1), lastMargin, seq);
                            seq += 1;
                            costAdjustBillSeqMap.put(billKey, seq);
                            DynamicObject balanceCostAdjustBill = this.createBalanceCostAdjustBill(list.get(list.size() - 1).get("id").toString(), lastMargin);
                            balanceCostAdjustBillList.add(balanceCostAdjustBill);
                        } else {
                            equalZero.add(entryId);
                        }
                        // Balances whose adjustment came out as 0 get no entry or link and are
                        // withdrawn from balanceids.
                        if (equalZero.size() != 0) {
                            balanceids.removeAll(equalZero);
                        }
                    } else {
                        Set<Long> zero = new HashSet<>(16);
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        DataSet balanceDataSet2 = this.buildBalanceData(normalQfilter).orderBy(new String[]{"periodendactualcost"});
                        List<Map<String, Object>> list = new ArrayList<>(16);
                        BigDecimal costDiff = BigDecimal.ZERO;
                        while (balanceDataSet2.hasNext()) {
                            list = addMapRow(balanceDataSet2, list);
                        }
                        for (Map<String, Object> map : list) {
                            if (((BigDecimal) map.get("periodendqty")).compareTo(BigDecimal.ZERO) > 0) {
                                periodendqtyTotal = periodendqtyTotal.add(((BigDecimal) map.get("periodendqty")).abs());
                            }
                        }
                        if (list.isEmpty()) {
                            break splitAdjust;
                        }
                        // Example: difference -90, with X (quantity 3, cost 40) and Y (quantity
                        // -3, cost 50), positive sum 3 and price 30. X targets 90 with margin 50,
                        // and Y targets -90 with margin -140. The total change is -90, and the two
                        // costs become 90 and -90.
                        for (int j = 0; j < list.size() - 1; j++) {
                            Map<String, Object> map = list.get(j);
                            BigDecimal periodendqty = (BigDecimal) map.get("periodendqty");
                            Long balanceId = (Long) map.get("id");
                            int amtPrecision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
                            BigDecimal price = (marginTotal.abs().divide(periodendqtyTotal, 10, RoundingMode.HALF_UP));
                            BigDecimal periodEndAmt = (BigDecimal) map.get("periodendactualcost");
                            BigDecimal afterAdjAmt = price.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            costDiff = costDiff.add(afterAdjAmt);
                            BigDecimal margin = (periodEndAmt.subtract(afterAdjAmt));
                            margin = biztype.equals("B") ? margin : margin.multiply(new BigDecimal(-1));

                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin, seq);
                                seq += 1;
                                costAdjustBillSeqMap.put(billKey, seq);
                                DynamicObject balanceCostAdjustBill = this.createBalanceCostAdjustBill(map.get("id").toString(), margin);
                                balanceCostAdjustBillList.add(balanceCostAdjustBill);
                            } else {
                                zero.add(balanceId);
                            }
                        }
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long) map.get("id");
                        BigDecimal periodEndAmt = (BigDecimal) map.get("periodendactualcost");
                        BigDecimal lastCostDiff = BigDecimal.ZERO.subtract(costDiff);
                        BigDecimal lastMargin = (periodEndAmt.subtract(lastCostDiff));
                        lastMargin = biztype.equals("B") ? lastMargin : lastMargin.multiply(new BigDecimal(-1));
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1), lastMargin, seq);
                            seq += 1;
                            costAdjustBillSeqMap.put(billKey, seq);
                            DynamicObject balanceCostAdjustBill = this.createBalanceCostAdjustBill(list.get(list.size() - 1).get("id").toString(), lastMargin);
                            balanceCostAdjustBillList.add(balanceCostAdjustBill);
                        } else {
                            zero.add(entryId);
                        }
                        if (zero.size() != 0) {
                            balanceids.removeAll(zero);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取基础资料字段值，基础资料有多个值的时候，取基础资料的id
     */
    private Object getBaseDataValue(DynamicObject entryentity, String fieldKey) {
        // A base-data field may load as an object or as a bare id; either way the id is returned.
        Object baseDataId = entryentity.get(fieldKey);
        if (baseDataId instanceof DynamicObject) {
            baseDataId = ((DynamicObject) baseDataId).getLong("id");
        }
        return baseDataId;
    }

    /**
     * 导出余额生成调整单
     *
     * @param balanceids             余额IDs
     * @param collection             成本调整单
     * @param balanceCostAdjustBillList  中间表
     * @param userId                 用户ID
     */
    private void doExportBillJob(List<Object> balanceids, Collection<DynamicObject> collection, List<DynamicObject> balanceCostAdjustBillList, Long userId, Long calorgId) {
        // Serializes the bills (all header fields plus entryentity fields) and the link records to
        // JSON maps. It adds sum type, user, org, cost account and period, where period is
        // periodyear × 100 + periodnumber (period 7 of year Y gives Y*100+7). It then dispatches a
        // realtime job of task class ExceExportBillTask; the page only reports that the job was
        // submitted.
        Map<String, Object> jobParams = new HashMap<>(16);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        jobParams.put("balanceids", balanceids);

        // Merges the two field sets so dycsToMaps keeps header and entry fields in one pass.
        Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType("cal_costadjustbill").getAllFields().keySet());
        Set<String> costAdjustEntryField = new HashSet<>(((EntityType) EntityMetadataCache.getDataEntityType("cal_costadjustbill").getAllEntities().get("entryentity")).getFields().keySet());
        costAdjustHeadField.addAll(costAdjustEntryField);
        List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(collection.toArray(new DynamicObject[0]), costAdjustHeadField, new String[]{"entryentity"});
        String collectionStr = SerializationUtils.toJsonString(billFieldValueMaps);
        jobParams.put("costAdjustBillList", collectionStr);

        Set<String> calBalanceCostAdjustField = EntityMetadataCache.getDataEntityType("cal_balance_costadjust").getAllFields().keySet();
        List<Map<String, Object>> billFieldValueMaps1 = DynamicObjectUtils.dycsToMaps(balanceCostAdjustBillList.toArray(new DynamicObject[0]), calBalanceCostAdjustField, new String[]{"entry"});
        String collectionStr1 = SerializationUtils.toJsonString(billFieldValueMaps1);
        jobParams.put("balanceCostAdjustBillList", collectionStr1);

        jobParams.put(SUMTYPE, this.getPageCache().get(SUMTYPE));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgId);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue(PERIOD);
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        jobParams.put("period", period);
        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("期末余额出单-出单:%1$s",
                "ExceCostSummaryBillPlugin_33",
                "fi-cal-formplugin"), "11110000");
        String OpName = content;
        job.setName(OpName);
        job.setTaskDefineId("2TEEVQD2PH05");
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceExportBillTask");
        JobClient.dispatch(job);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示", "CalculateInCostPlugin_29", "fi-cal-formplugin"));
    }


    /**
     * map中添加Row行数据
     *
     * @param balanceDataSet 数据集
     * @param list           map集合
     */
    private List<Map<String, Object>> addMapRow(DataSet balanceDataSet, List<Map<String, Object>> list) {
        // Consumes exactly one row, so callers check hasNext first. It copies the fixed dimension
        // columns, quantity and cost, and any extension fields also defined on CAL_BALANCE, under
        // the keys createGroupCostAdjustEntryDivide reads. The list passed in is returned after
        // the append.
        Map<String, Object> mapRow = new HashMap<>(16);
        Row row = balanceDataSet.next();
        mapRow.put("id", row.get("id"));
        mapRow.put("storageorgunit", row.get("storageorgunit"));
        mapRow.put("material", row.get("material"));
        mapRow.put("assist", row.get("assist"));
        mapRow.put("lot", row.get("lot"));
        mapRow.put("warehouse", row.get("warehouse"));
        mapRow.put("location", row.get("location"));
        mapRow.put("ownertype", row.get("ownertype"));
        mapRow.put("owner", row.get("owner"));
        mapRow.put("baseunit", row.get("baseunit"));
        mapRow.put("project", row.get("project"));
        mapRow.put("invtype", row.get("invtype"));
        mapRow.put("invstatus", row.get("invstatus"));
        mapRow.put("configuredcode", row.get("configuredcode"));
        mapRow.put("tracknumber", row.get("tracknumber"));
        mapRow.put("periodendqty", row.get("periodendqty"));
        mapRow.put("periodendactualcost", row.get("periodendactualcost"));
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            mapRow.put(item, row.get(item));
        }
        list.add(mapRow);
        return list;
    }

    /**
     * 删除操作
     */
    private void doDeleteBillOperation() {
        // Unlike export, permission is checked before the selection, and no row limit applies.
        // Detailed rows give their balanceid column; grouped rows give every nonempty id in
        // balanceids_tag. Each row's costadjustbillid is collected as it is.
        DynamicObject org = (DynamicObject) this.getModel().getValue(CALORG);
        Long orgId = (Long) org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        this.chkExportBillPermission(orgId, userId, DELETE_BILL, ResManager.loadKDString("删单", "ExceCostSummaryBillPlugin_15", "fi-cal-formplugin"));
        EntryGrid billEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin"));
        }

        this.checkCalingBill();
        List<Long> costadjustbillids = new ArrayList<>(16);
        List<Long> balanceids = new ArrayList<>(16);

        String sumType = this.getPageCache().get(SUMTYPE);
        for (int i : selectRows) {
            DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            DynamicObject entryentity = entryentitys.get(i);
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                balanceids.add(entryentity.getLong("balanceid"));
            } else {
                costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                String[] rowBalanceIds = entryentity.getString("balanceids_tag").split(",");
                for(String string : rowBalanceIds) {
                    if (StringUtils.isNotEmpty(string)) {
                        balanceids.add(Long.valueOf(string));
                    }
                }
            }
        }
        doDeleteBillJob(balanceids, costadjustbillids, userId);
    }


    /**
     * 删除余额id对应的调整单
     *
     * @param balanceids        余额IDs
     * @param costadjustbillids 调整单IDs
     * @param userId            用户ID
     */
    private void doDeleteBillJob(List<Long> balanceids, List<Long> costadjustbillids, Long userId) {
        // Sends balance ids, bill ids, the sum type under the literal key "SUMTYPE", user, org and
        // cost account to a realtime job of task class ExceDeleteBillTask.
        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject(CALORG);
        long calorgid = calorg.getLong("id");
        Map<String, Object> jobParams = new HashMap<>(16);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        jobParams.put("balanceids", balanceids);
        jobParams.put("costadjustbillids", costadjustbillids);
        jobParams.put("SUMTYPE", this.getPageCache().get(SUMTYPE));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgid);
        jobParams.put("costaccountId", costAccount.getLong("id"));

        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("期末余额出单-删单:%1$s",
                "ExceCostSummaryBillPlugin_34",
                "fi-cal-formplugin"), "00001111");
        String OpName = content;
        job.setName(OpName);
        job.setTaskDefineId("2TEEYV6GH2DP");
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceDeleteBillTask");
        JobClient.dispatch(job);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示", "ExpBillCostPlugin_19", "fi-cal-formplugin"));
    }

    /**
     * 根据过滤条件获取余额和余额成本调整关系表的信息
     *
     * @param filters 过滤条件
     * @param costAccountId 成本账簿Id
     */
    private void loadBalanceDataByFilter(QFilter filters, Long costAccountId) {
        // Starts the query asynchronously. It caches the default business and bill type for new
        // grid rows, taken from the org's costsumbiztype/costsumbilltype parameters or else "B"
        // and the standard sales-out type. It then runs the AlgoX work on a pool thread and
        // returns; the thread reports through cacheId, which holds either the result's cache id or
        // an error text starting with the Exception class name.
        DynamicObject calorg = (DynamicObject) this.getModel().getValue(CALORG);
        Long orgId = calorg.getLong("id");
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "costsumbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "costsumbilltype");
        // Both parameters must be set; when only one is set, the defaults are used.
        if (biztype != null && billtype != null) {
            this.getPageCache().put("biztype", biztype);
            this.getPageCache().put("billtype", String.valueOf(billtype.getLong("id")));
        } else {
            this.getPageCache().put("biztype", "B");//业务类型
            QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
            Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
            this.getPageCache().put("billtype", String.valueOf(billtypeId));//单据类型
        }

        String sumType = this.getPageCache().get(SUMTYPE);
        DataSet balanceDataset = null;
        DataSet balanceDataset2 = null;
        DataSet balanceCostadjustDataset = null;
        DataSet costadjustBillDataset = null;
        DataSet groupDataset = null;
        DataSet oneGroupDataset = null;
        ProgressBar bar = this.getView().getControl("progressbarap");

        // Opens one AlgoX session per query; every DataSetX built below belongs to it and is
        // committed once.
        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin");
        try{
            // Progress restarts at 0 so onProgress does not show a percentage left by an earlier
            // query.
            setProgress(0);
            this.getPageCache().put(BAR_KEY , "0");
            bar.start();
            DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
            if (costAccountInfo == null) {
                return;
            }
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                ThreadPools.executeOnceIncludeRequestContext("fi-cal-ExceCostSummaryBillPlugin-Detail", () -> {
                    try {
                        // The partition size is read from the model on the pool thread, and top
                        // keeps only that many detail rows before commit.
                        int partitionSize = getModel().getDataEntity().getInt(PARTITIONSIZE);
                        DataSetX detailDataSetX = getDetailDataSetX(filters,sumType,null,session, costAccountId);
                        if(partitionSize > 0) {
                            detailDataSetX = detailDataSetX.top(partitionSize);
                        }
                        RowMeta resultMeta = detailDataSetX.getRowMeta();
                        DataSetOutput resultSet = new DataSetOutput(resultMeta);
                        String resultId = resultSet.getId();
                        detailDataSetX.output(resultSet);
                        // The output has to be declared before commit runs the session (timeout 10
                        // hours). Only after that can readDataSet fetch the result by its output
                        // id.
                        session.commit(10, TimeUnit.HOURS);

                        DataSet detailDataSet = session.readDataSet(resultId);
                        bar.setPercent(75);
                        // The result is cached for 3600 seconds, so onProgress can rebuild it from
                        // the id alone.
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
                        CachedDataSet cache = detailDataSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();
                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    } catch (Exception e1) {
                        // The error text starts with the Exception class name, the marker
                        // onProgress tests with startsWith.
                        this.getPageCache().put("cacheId", new StringBuilder().append(Exception.class.getName()).append(ExceptionUtils.getExceptionStackTraceMessage(e1)).toString());
                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e1);
                        throw new KDBizException(e1.getMessage());
                    }
                });
            } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                ThreadPools.executeOnceIncludeRequestContext("fi-cal-ExceCostSummaryBillPlugin-hufenyiju", () -> {
                    try {
                        // Builds the select list from the entry's non-amount, non-quantity and
                        // non-long fields, minus balanceids, plus period-end quantity, cost and
                        // margin. Every grouped result is padded to this list below.
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                        for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                            if (!(pro instanceof AmountProp) && !(pro instanceof QtyProp) && !(pro instanceof LongProp)) {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");
                        List<String> selectFields = new ArrayList<>(32);
                        selectFields.addAll(allField);
                        selectFields.add("periodendqty");
                        selectFields.add("periodendactualcost");
                        selectFields.add("margin");
                        List<Long> moreThanOne = new ArrayList<>(16);
                        List<Long> equalOne = new ArrayList<>(16);
                        List<Long> equalZero = new ArrayList<>(16);
                        Set<String> maxDimensionFields = new HashSet<>(16);
                        Set<String> maxDivideContainer = new HashSet<>(16);
                        Map<Long, String> calDimension = new HashMap<>(16);
                        Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);
                        // getDimension gathers every calculation dimension's fields, and
                        // splitCalRange sorts the cost account's ranges into groups. An empty set
                        // of divide-basis fields means no usable range, so the query stops.
                        this.getDimension(maxDimensionFields, calDimension);
                        DataSet oneEntryDataSet = this.splitCalRange(costAccountInfo.getPkValue(), divideAndCalRangeId, moreThanOne, equalOne, equalZero, maxDivideContainer);
                        if(maxDivideContainer.size() == 0) {
                            throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围",
                                    "ExceCostSummaryBillPlugin_50",
                                    "fi-cal-formplugin"));
                        }
                        // getBalSelectFields reads the container by position: index 0 holds the
                        // divide fields and index 1 the dimension fields.
                        List<Object> allFieldContainer = new ArrayList<>(16);
                        allFieldContainer.add(maxDivideContainer);
                        allFieldContainer.add(maxDimensionFields);
                        DataSetX detailDataSetX = getDetailDataSetX(filters,sumType,allFieldContainer,session, costAccountId);
                        List<DataSetX> allDataSetX = new ArrayList<>(16);
                        if (detailDataSetX != null) {
                            // Builds one grouped DataSetX per group. Ranges with entry rows are
                            // grouped by calrangeid; the rest are grouped by the fields of their
                            // shared divide-basis string, split on commas.
                            for (Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet()) {
                                String divide = entry.getKey();
                                if (divide.equals(NOTEMPTY_GROUPFIELD)) {
                                    List<Long> calRangeIds = divideAndCalRangeId.get(NOTEMPTY_GROUPFIELD);
                                    Set<String> divides = new HashSet<>(16);
                                    divides.add("calrangeid");
                                    QFilter q1 = new QFilter("calrangeid", "in", calRangeIds);
                                    groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, selectFields, allDataSetX);
                                } else {
                                    List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                                    Set<String> divides = new HashSet<>();
                                    divides.addAll(Arrays.asList(divide.split(",")));
                                    QFilter q1 = new QFilter("calrangeid", "in", calRangeIds);
                                    groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, selectFields, allDataSetX);
                                }
                            }
                        }
                        List<DataSet> allResult = new ArrayList<>(16);
                        List<String> resultIds = new ArrayList<>(16);
                        // All outputs are declared before the single commit, so the grouped
                        // results run in one job.
                        for (DataSetX dataSetX : allDataSetX) {
                            RowMeta resultMeta = dataSetX.getRowMeta();
                            DataSetOutput resultSet = new DataSetOutput(resultMeta);
                            dataSetX.output(resultSet);
                            String resultId = resultSet.getId();
                            resultIds.add(resultId);
                        }
                        session.commit(10, TimeUnit.HOURS);
                        for (String curResultId : resultIds) {
                            DataSet resultDataSet = session.readDataSet(curResultId);
                            // Adds missing select fields as NULL: result fields a and b with
                            // select list a, b, c give "a,b,NULL as c".
                            Field[] fields = resultDataSet.getRowMeta().getFields();
                            List<String> removeFields = new ArrayList<>(fields.length);
                            for (Field field : fields) {
                                removeFields.add(field.getName());
                            }
                            List<String> newAll = new ArrayList<>(16);
                            newAll.addAll(selectFields);
                            newAll.removeAll(removeFields);
                            StringBuilder sbField = new StringBuilder(String.join(",", removeFields));
                            for (String field : newAll) {
                                sbField.append(",NULL as ").append(field);
                            }
                            resultDataSet = resultDataSet.select(sbField.toString());
                            allResult.add(resultDataSet);
                        }
                        logger.info("DataSetX -> DataSet success");

                        logger.info("input dataSet is prepared");
                        // coverEntryOne takes the divide values of single-entry ranges from that
                        // entry, and sets calrangeid to 0 for ranges with at most one entry.
                        List<DataSet> cover = coverEntryOne(equalOne, equalZero, oneEntryDataSet, allResult);
                        selectFields.add("expsortflag");
                        selectFields.add("costadjusstbillid");
                        selectFields.add("costadjustbillno");

                        DataSet totalSet = null;
                        String[] sameOrderFields = null;
                        // union needs the same column order, so each later set is reselected in
                        // the order of the first one.
                        for (DataSet dataSet : cover) {
                            if (totalSet == null) {
                                sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                                totalSet = dataSet;
                            } else {
                                dataSet = dataSet.select(sameOrderFields);
                                totalSet = totalSet.union(dataSet);
                            }

                        }
                        // In HUAFENYIJU mode the exception filter is applied here, on the combined
                        // rows, before caching.
                        boolean isexcedata = this.getModel().getDataEntity().getBoolean(ISEXCEDATA);
                        if (isexcedata && totalSet != null) {
                            totalSet = filterFinalDisplayDataSet(totalSet);
                        }
                        logger.info("input dataSet is prepared");
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
                        CachedDataSet cache = totalSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();
                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    } catch (Exception e1) {
                        this.getPageCache().put("cacheId", new StringBuilder().append(Exception.class.getName()).append(ExceptionUtils.getExceptionStackTraceMessage(e1)).toString());
                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e1);
                        throw new KDBizException(e1.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            logger.info("exceCostSummaryBillPlugin before asynchronized error : ", e);
            String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错",
                    "ExceCostSummaryBillPlugin_31",
                    "fi-cal-formplugin");
            String errorContent = e.getMessage();
            if(!StringUtils.isEmpty(errorContent)) {
                if (errorContent.length() > 250){
                    errorContent = errorContent.substring(0, 251);
                }
            }
            setProgress(100);
            bar.stop();
            this.getView().showErrorNotification(errorMsg + errorContent);
        } finally{
            if (balanceDataset != null) {
                balanceDataset.close();
            }
            if (balanceCostadjustDataset != null) {
                balanceCostadjustDataset.close();
            }
            if (costadjustBillDataset != null) {
                costadjustBillDataset.close();
            }
            if (balanceDataset2 != null) {
                balanceDataset2.close();
            }
            if (groupDataset != null) {
                groupDataset.close();
            }
        }
    }

    /**
     * Keeps the four abnormal patterns: zero quantity with nonzero cost, nonzero quantity with
     * zero cost, and quantity and cost of opposite signs.
     */
    private DataSet filterFinalDisplayDataSet(DataSet dataSet){
        return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR (periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0)");
    }

    /**
     * Maps every calculation dimension id to its comma list of fields and collects all those
     * fields into maxDimensionFields. It also adds an entry for id 0 with an empty list.
     */
    private void getDimension(Set<String> maxDimensionFields, Map<Long, String> calDimension){
        String dimensionQueryFields = "id,caldimension";
        DataSet totalDimensionFields = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_caldimension", dimensionQueryFields,null,null);
        try{
            for (Row row : totalDimensionFields) {
                Long calDimensionId = row.getLong("id");
                String calDimensionStr = row.getString("caldimension");
                calDimension.put(calDimensionId, calDimensionStr);
                String[] calDimensions = calDimensionStr.split(",");
                for(String calDimensionField : calDimensions) {
                    if(calDimensionField == null || calDimensionField.length() == 0) {
                        continue;
                    }
                    maxDimensionFields.add(calDimensionField);
                }
            }
        }
        finally {
            if (totalDimensionFields != null) {
                totalDimensionFields.close();
            }
        }
        calDimension.put(0L,"");
    }

    private StringBuilder getCalRangeIdSql(DataSet moreThanOneDataSet){
        StringBuilder sb = new StringBuilder();
        String[] allFieldNames = moreThanOneDataSet.getRowMeta().getFieldNames();
        for(int i = 0;i < allFieldNames.length;i++) {
            sb.append(allFieldNames[i]).append(",");
        }
        return sb.append("calrange as calrangeid");
    }

    /**
     * Adds org, cost account, material and base unit to the given set in place and returns that
     * set.
     */
    private Set<String> combineCalBalanceDimension(Set<String> divide){
        divide.add("calorg");
        divide.add("costaccount");
        divide.add("material");
        divide.add("baseunit");
        return divide;
    }

    /**
     * Narrows the balances to the given calculation ranges, groups them by special, the divide
     * fields and the fixed balance dimensions, and reduces each group with
     * ExceCostSummaryReduceFunction. The reduced rows carry caldimensionvalue; they are grouped
     * again with that column added, reduced by ExceCostSummaryGroupFunction, and projected to the
     * reduced columns plus balanceids_tag.
     */
    private void groupByDivideAndDimension(Map<Long, String> calDimension,DataSetX totalDataSetX,Set<String> dividesFields, QFilter q, List<String> selectFields,List<DataSetX> allDataSetX){
        dividesFields = combineCalBalanceDimension(dividesFields);
        Set<String> finalContainer = new HashSet<>(16);
        finalContainer.addAll(Arrays.asList(special));
        for(String field : dividesFields) {
            if(field == null || field.length() == 0) {
                continue;
            }
            finalContainer.add(field);
        }
        String[] beginGroupFields = finalContainer.toArray(new String[]{});

        RowMeta rowMeta = totalDataSetX.getRowMeta();
        DataSetX calDimensionData = totalDataSetX.filter(q.toString())
                .groupBy(beginGroupFields)
                .reduceGroup(new ExceCostSummaryReduceFunction(rowMeta,calDimension));

        String[] finalGroupFields = new String[beginGroupFields.length + 1];
        System.arraycopy(beginGroupFields,0,finalGroupFields,0,beginGroupFields.length);
        finalGroupFields[beginGroupFields.length] = "caldimensionvalue";
        String[] fieldNames = calDimensionData.getRowMeta().getFieldNames();
        String[] resultFields = new String[fieldNames.length + 1];
        System.arraycopy(fieldNames,0,resultFields,0, fieldNames.length);
        resultFields[fieldNames.length] = "balanceids_tag";

        DataSetX oneDimensionData = calDimensionData.groupBy(finalGroupFields)
                .reduceGroup(new ExceCostSummaryGroupFunction(calDimensionData.getRowMeta()))
                .select(resultFields);

        allDataSetX.add(oneDimensionData);
    }


    /**
     * 取期末余额表数据和期末调整表数据
     *
     * @param filters 过滤器
     * @param sumType 汇总类型
     * @param container 除最大维度以外的维度
     * @return 记录
     */
    private DataSet getBalanceAndCostAdjust(QFilter filters, String sumType, List<Object> container, DynamicObject accountInfo, boolean fromPage) {
        if (fromPage) {
            this.getPageCache().put(BAR_KEY, "15");
        }
        DataSet balanceDataset;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
            balanceDataset = this.buildBalanceData(filters);
        } else {
            balanceDataset = this.getDefaultEmptyDataSet();
        }
        if (fromPage) {
            this.getPageCache().put(BAR_KEY, "25");
        }
        if (fromPage) {
            this.getPageCache().put(BAR_KEY, "50");
        }
        QFilter qf = QFilter.of("1 = 1");
        DataSet balanceCostadjustDataset = buildBalanceCostadjustData(balanceDataset, qf);
        DataSet detailDataset = doDetailJoinOperation(balanceDataset, balanceCostadjustDataset)
                .where("periodendqty <> 0 or periodendactualcost <> 0 or exportflag = 'C'");
        if (fromPage) {
            this.getPageCache().put(BAR_KEY, "75");
        }
        // Option B keeps balances with no flag or flag B; C, D and E keep that flag only; any
        // other value keeps all rows.
        String isExportBill = (String) this.getModel().getValue(ISEXPORTBILL);
        if (("B").equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = null or exportflag = 'B'");
        } else if (("C").equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'C'");
        } else if (("D").equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'D'");
        } else if(("E").equals(isExportBill)){
            detailDataset = detailDataset.where("exportflag = 'E'");
        }
        return detailDataset;
    }

    /**
     * Creates one OrmInput per material batch, each with the header filter plus that batch's
     * material ids. The balance read is thus split into several inputs of the same columns, with
     * period added for the later period filter.
     */
    private Input[] createBalanceData(Map<Integer,Set<Long>> materialIdMap, List<Object> container, QFilter filters, String sumType, String balName){
        ArrayList<Input> inputList = new ArrayList<>();
        logger.info("ExceCostSummaryBillPlugin：核算余额表开始并行取数");
        for(Map.Entry<Integer,Set<Long>> entry : materialIdMap.entrySet()){
            QFilter filter = new QFilter("material","in",entry.getValue());
            inputList.add(new OrmInput(this.getClass().getName() ,balName, getBalSelectFields(container, sumType) + ",period", new QFilter[]{filters,filter}));
            logger.info("ExceCostSummaryBillPlugin：第" + entry.getKey() + "批结束取数");
        }
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Reads all link rows without a filter, ordered by exportflag, and keeps those whose bill
     * matches getCurPeriodAdjFilter, via balAdjJoinCurCostAdjDs.
     */
    private Input[] createBalCostAdjustData(){
        ArrayList<Input> inputList = new ArrayList<>();
        DataSet balanceCostadjustDataset = QueryServiceHelper.queryDataSet(this.getClass().getName() , "cal_balance_costadjust", getBalCostAdjustFields(), new QFilter[0], "exportflag");
        balanceCostadjustDataset = balAdjJoinCurCostAdjDs(balanceCostadjustDataset);
        inputList.add(new DataSetInput(balanceCostadjustDataset));
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Selects the cost adjustment bills of the header's org, cost account and period. Dimension
     * conditions apply to the bill's entry fields (entryentity.*), lots are split on ";", and no
     * calculation range condition is added.
     */
    private QFilter getCurPeriodAdjFilter(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 核算组织
        DynamicObject calOrgFilter = dataEntity.getDynamicObject(CALORG);
        // 成本账簿
        DynamicObject costAccountFilter = dataEntity.getDynamicObject(COSTACCOUNT);
        // 会计期间
        DynamicObject periodFilter = dataEntity.getDynamicObject(PERIOD);
        // 库存组织
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection(STORAGEORG);
        // 仓库
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection(WAREHOUSE);
        // 货位
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection(LOCATION);
        String lotFilter = dataEntity.getString(LOT);
        // 项目
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection(PROJECT);
        // 配置编码
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection(CONFIGUREDCODE);
        // 构建过滤条件
        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));

        if (null != storageorgunitFilter && storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }

        if (null != warehouseFilter && warehouseFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }

        if (null != locationFilter && locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("entryentity.location", "in", pkSet));
        }

        if (null != periodFilter) {
            filter.and("period", "=", periodFilter.getPkValue());
        }
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("entryentity.lot", "in", lotSet);
        }
        if (null != projectFilter && projectFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("entryentity.project", "in", pkSet);
        }
        if (null != configuredcodeFilter && configuredcodeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("entryentity.configuredcode", "in", pkSet);
        }

        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection(MATERIALFROM);
        DynamicObject materialTo = this.getModel().getDataEntity().getDynamicObject(MATERIALTO);
        String matProp = "entryentity.material";
        QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);

        return filter;
    }

    /**
     * Detailed mode returns the balance fields without currency, plus the material group long
     * number. Grouped mode returns divide fields first, then dimension fields, then the remaining
     * balance fields in set order, plus mal_group_longnumber, calrange as calrangeid, and
     * caldimension. For example, divide {warehouse} and dimension {lot} give
     * "warehouse,lot,id,material,...". Without divide fields, the full balance list including
     * currency is used.
     */
    private String getBalSelectFields(List<Object> container, String sumType){
        String fields = this.getBalanceFields(false, true);
        if(SumTypeEnum.DETAILED.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            String[] f = fields.split(",");
            for(int i = 0; i < f.length;i++){
                if(!("currency").equals(f[i])) {
                    if (i != f.length - 1) {
                        sb.append(f[i]).append(",");
                    } else {
                        sb.append(f[i]);
                    }
                }
            }
            fields = sb.toString();
            return fields + ",material.group.longnumber as mal_group_longnumber";
        }else {
            // The container is read by position, as built in loadBalanceDataByFilter.
            Set<String> divideContainer = (Set<String>) container.get(0);
            Set<String> dimension = (Set<String>) container.get(1);
            Set<String> divide = new HashSet<>(16);
            if(divideContainer != null && divideContainer.size() > 0) {
                divide.addAll(divideContainer);
            }

            String[] calBalanceDimensionFields = fields.split(",");
            Set<String> calBalanceDimension = new HashSet<>(16);
            calBalanceDimension.addAll(Arrays.asList(calBalanceDimensionFields));
            calBalanceDimension.removeAll(divide);
            calBalanceDimension.removeAll(dimension);
            calBalanceDimension.remove("currency");

            StringBuilder calBalBuilder = new StringBuilder();
            for(String calBalDimension : calBalanceDimension) {
                calBalBuilder.append(calBalDimension).append(",");
            }
            // Cuts the trailing comma off the remaining-field list.
            String calBalFields = calBalBuilder.toString().substring(0,calBalBuilder.length() - 1);

            List<String> divideArray = new ArrayList<>(divide);
            List<String> dimensionArray = new ArrayList<>(dimension);
            String selectFields;
            if (divideArray.size() != 0) {
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < divideArray.size();i++){
                    if(i != divide.size() - 1) {
                        sb.append(divideArray.get(i)).append(",");
                    }else{
                        sb.append(divideArray.get(i));
                    }
                }
                if(!divideArray.isEmpty()){
                    sb.append(",");
                }
                for(int i = 0; i < dimensionArray.size();i++){
                    if(i != dimensionArray.size() - 1) {
                        sb.append(dimensionArray.get(i)).append(",");
                    }else{
                        sb.append(dimensionArray.get(i));
                    }
                }
                selectFields = sb.append(",").append(calBalFields).append(",material.group.longnumber as mal_group_longnumber,calrange as calrangeid,caldimension").toString();
            } else {
                selectFields = fields + ",material.group.longnumber as mal_group_longnumber";
            }
            return selectFields;
        }

    }

    /**
     * adjustamt is aliased to margin so the joins can sum it per balance and bill.
     */
    private String getBalCostAdjustFields(){
        StringBuilder fields = new StringBuilder();
        fields.append("balanceid,");
        fields.append("costadjustbillid,");
        fields.append("costadjustbillno,");
        fields.append("adjustamt as margin");
        return fields.toString();
    }

    private DataSet getDefaultEmptyDataSet(){
        String balName = "cal_balance";
        boolean isNewBalance;
        isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "id", new QFilter[]{new QFilter("id", "=", 0)}, null);
    }

    /**
     * Reads the cost account's ranges with status C and enable true, one row per range and entry.
     * Rows whose entry.id is 0 mark ranges without entries; these are grouped by divide-basis
     * string in divideAndCalRangeId, and the others go under the calrangeid key. Ranges with
     * exactly one entry go to equalOne, and their entry values are returned for coverEntryOne;
     * otherwise the method returns null.
     */
    private DataSet splitCalRange(Object costAccountId,Map<String, List<Long>> divideAndCalRangeId, List<Long> moreThanOne, List<Long> equalOne, List<Long> entryEqualZero,Set<String> maxDivideContainer){
        Map<Long,List<Long>> calRangeIdAndEntryId = new HashMap<>(16);
        QFilter qCalRange = new QFilter("costaccount", "=", costAccountId);
        qCalRange.and("status","=","C");
        qCalRange.and("enable","=",true);
        String calRangeSelectFields = "id,dividebasis.dividebasis,entry.id,entry.calorg,entry.owner,entry.location,entry.storageorgunit,entry.warehouse";
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", calRangeSelectFields, new QFilter[]{qCalRange}, null);

        DataSet standby = calRangeDataSet.copy();
        Set<Long> equalZero = new HashSet<>(16);
        for(Row row : calRangeDataSet) {
            String divide = row.getString("dividebasis.dividebasis");
            Long calRangeId = row.getLong("id");
            Long entryId = row.getLong("entry.id");
            if(calRangeId == null) {
                continue;
            }
            // Collects every divide-basis field seen, whether or not the range has entries.
            maxDivideContainer.addAll(Arrays.asList(divide.split(",")));
            if(entryId == 0) {
                equalZero.add(calRangeId);
                // Example: R1, with divide basis "warehouse" and no entries, goes under
                // "warehouse" and into the zero set. R2 with one entry and R3 with two go under
                // calrangeid, R3 once per entry row.
                if(!divideAndCalRangeId.containsKey(divide)){
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put(divide,calIds);
                }else {
                    List<Long> calIds = divideAndCalRangeId.get(divide);
                    calIds.add(calRangeId);
                }
            }else{
                if(!divideAndCalRangeId.containsKey(NOTEMPTY_GROUPFIELD)){
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put(NOTEMPTY_GROUPFIELD,calIds);
                }else {
                    List<Long> calIds = divideAndCalRangeId.get(NOTEMPTY_GROUPFIELD);
                    calIds.add(calRangeId);
                }
            }
            if(!calRangeIdAndEntryId.containsKey(calRangeId)) {
                List<Long> entryIds = new ArrayList<>(16);
                entryIds.add(entryId);
                calRangeIdAndEntryId.put(calRangeId, entryIds);
            }else {
                List<Long> entryIds = calRangeIdAndEntryId.get(calRangeId);
                entryIds.add(entryId);
            }
        }
        Set<Long> entryEqualOne = new HashSet<>(16);
        // moreThanOne receives every range that has entries, including single-entry ones;
        // entryEqualOne receives only the single-entry ones.
        for(Map.Entry<Long,List<Long>> entry : calRangeIdAndEntryId.entrySet()) {
            if(entry.getValue().size() > 0) {
                if (entry.getValue().size() == 1) {
                    Long calRangeId = entry.getKey();
                    if(!equalZero.contains(calRangeId)) {
                        entryEqualOne.add(calRangeId);
                    }
                }

                if(!equalZero.contains(entry.getKey())) {
                    moreThanOne.add(entry.getKey());
                }
            }
        }

        entryEqualZero.addAll(equalZero);
        if (entryEqualOne.size() != 0) {
            equalOne.addAll(entryEqualOne);
            // Returns id, entry.id and one entry.<field> column per divide field, for the
            // single-entry ranges.
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("id,entry.id,");
            for(String field : maxDivideContainer) {
                selectFields.append("entry.").append(field).append(",");
            }
            String fields = selectFields.substring(0,selectFields.length() - 1);
            standby = standby.where(new QFilter("id", "in", entryEqualOne).toString()).select(fields);
            return standby;
        }
        return null;
    }

    private String getFinalSelectFields(List<String> all, Set<String> divides, Set<String> dimension) {
        Set<String> newAll = new HashSet<>(16);
        newAll.addAll(all);
        Set<String> remove = new HashSet<>(16);
        for(String divide : divides) {
            remove.add(divide);
        }
        remove.addAll(dimension);
        remove.add("balanceids_tag");
        remove.add("material");
        remove.add("margin");
        remove.add("periodendactualcost");
        remove.add("periodendqty");
        remove.add("calrangeid");

        newAll.removeAll(remove);

        StringBuilder sb = new StringBuilder(String.join(",", remove));
        for(String field : newAll) {
            sb.append(",null as ").append(field);
        }

        return sb.toString();
    }

    /**
     * Left-joins balances to link rows on id = balanceid, then groups by all balance columns and
     * the link keys, summing margin. Several link rows of one balance and bill collapse into one,
     * so amounts 10 and -3 give 7; balances without links keep one row with null link columns.
     */
    private DataSet doDetailJoinOperation(DataSet balanceDataset, DataSet balanceCostadjustDataset) {
        //操作步骤：1、调整单+余额表
        DataSet dataSet = balanceDataset.join(balanceCostadjustDataset, JoinType.LEFT)
                .on("id", "balanceid")
                .select(balanceDataset.getRowMeta().getFieldNames(), (String[]) ArrayUtils.concatAll(fields2, new String[][]{{"exportflagbak"}}))
                .finish()
                .groupBy((String[]) ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][]{{"balanceid", "costadjustbillid", "costadjustbillno", EXPORTFLAG, "exportflagbak"}}))
                .sum("margin").finish();
        return dataSet;
    }

    /**
     * Replaces the grid with the detailed result, applying the quantity and amount options and,
     * when set, the exception option to each row. Rows are written in blocks of 1000 through
     * batchCreateNewEntryRow between beginInit and endInit, and the grid view is refreshed once at
     * the end.
     */
    private void loadDetailRowData(DataSet resultDataset) {
        this.getModel().deleteEntryData("entryentity");
        BigDecimal qtyFrom = (BigDecimal) this.getModel().getValue("qtyfrom");
        BigDecimal qtyTo = (BigDecimal) this.getModel().getValue("qtyto");
        BigDecimal amtFrom = (BigDecimal) this.getModel().getValue("amtfrom");
        BigDecimal amtTo = (BigDecimal) this.getModel().getValue("amtto");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // fieldsList and getDetailTableValueSetter skip the same three names from the same array,
        // so values and columns line up.
        String[] fields = this.getBalanceFields(true, false).split(",");
        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)) {
                fieldsList.add(string);
            }
        }
        model.beginInit();
        TableValueSetter vs = this.getDetailTableValueSetter(fields);
        boolean isexcedata = this.getModel().getDataEntity().getBoolean(ISEXCEDATA);
        for (Row row : resultDataset) {
            BigDecimal quantity = (BigDecimal) row.get("periodendqty");
            BigDecimal amount = (BigDecimal) row.get("periodendactualcost");
            Boolean isQuantityZERO = (quantity.compareTo(BigDecimal.ZERO) == 0);
            Boolean isAmountZERO = (amount.compareTo(BigDecimal.ZERO) == 0);
            Boolean isQuantityLargeZERO = (quantity.compareTo(BigDecimal.ZERO) > 0);
            Boolean isAmountLargeZERO = (amount.compareTo(BigDecimal.ZERO) > 0);
            Boolean isQuantityLessZERO = (quantity.compareTo(BigDecimal.ZERO) < 0);
            Boolean isAmountLessZERO = (amount.compareTo(BigDecimal.ZERO) < 0);
            Boolean isQuantityNotZERO = (quantity.compareTo(BigDecimal.ZERO) != 0);
            Boolean isAmountNotZERO = (amount.compareTo(BigDecimal.ZERO) != 0);
            Boolean isExce1 = isQuantityZERO && isAmountNotZERO;
            Boolean isExce2 = isQuantityNotZERO && isAmountZERO;
            Boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
            Boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
            String quantityFilter = this.getModel().getDataEntity().getString(QUANTITY);
            String amountFilter = this.getModel().getDataEntity().getString(AMOUNT);
            boolean flag1 = false;
            boolean flag2 = false;
            // F checks the range: with qtyfrom 5 and no qtyto, quantity 3 fails and 7 passes.
            if ("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter)) {
                flag1 = true;
            } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                flag1 = true;
            } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                flag1 = true;
            } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                flag1 = true;
            } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                flag1 = true;
            } else if ("F".equals(quantityFilter)) {
                flag1 = true;
                if (qtyFrom != null) {
                    flag1 = quantity.compareTo(qtyFrom) >= 0;
                }
                if (qtyTo != null) {
                    flag1 = (flag1) && (quantity.compareTo(qtyTo) <= 0);
                }
            }

            if ("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter)) {
                flag2 = true;
            } else if ("B".equals(amountFilter) && isAmountZERO) {
                flag2 = true;
            } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                flag2 = true;
            } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                flag2 = true;
            } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                flag2 = true;
            } else if ("F".equals(amountFilter)) {
                flag2 = true;
                if (amtFrom != null) {
                    flag2 = amount.compareTo(amtFrom) >= 0;
                }
                if (amtTo != null) {
                    flag2 = (flag2) && (amount.compareTo(amtTo) <= 0);
                }
            }
            if (flag1 && flag2) {
                if (isexcedata) {
                    if (isExce1 || isExce2 || isExce3 || isExce4) {
                        vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                    }
                } else {
                    vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                }
            }
            int rowCount = vs.getCount();
            // Flushes each block of 1000 rows and starts a fresh setter; the remainder is flushed
            // after the loop.
            if (rowCount >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = this.getDetailTableValueSetter(fields);
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Six leading columns, then the balance fields, then afteramount, margin, balanceid,
     * costadjustbillid and costadjustbillno. That is 11 + n columns, the layout
     * getDetailVsRowArray fills.
     */
    private TableValueSetter getDetailTableValueSetter(String[] fields) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("model");
        vs.addField("periodnum");
        vs.addField(EXPORTFLAG);
        vs.addField("biztype");
        vs.addField("billtype");
        vs.addField(CURRENCY);
        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)) {
                vs.addField(string);
            }
        }
        vs.addField(AFTERAMOUNT);
        vs.addField("margin");
        vs.addField("balanceid");
        vs.addField("costadjustbillid");
        vs.addField("costadjustbillno");
        return vs;
    }

    /**
     * 补充调整后金额和差额两列
     *
     * @param row         行
     * @param fieldsList  余额字段
     * @return 行数据
     */
    private Object[] getDetailVsRowArray(Row row, List<String> fieldsList) {
        // Fills the layout of getDetailTableValueSetter. periodnum is the period id cached by
        // chkInputBeforeQuery, exportflag is B when there is no link, business and bill type are
        // the defaults cached by loadBalanceDataByFilter, and currency comes from the cache.
        // afteramount starts at 0 and margin at minus the cost (cost 120 gives -120); the balance
        // id is the row's id.
        Object[] resultArrays = new Object[11 + fieldsList.size()];
        resultArrays[0] = "";
        resultArrays[1] = this.getPageCache().get("periodfilter");
        Object flag = (Object) row.get(EXPORTFLAG);
        if (flag == null) {
            flag = "B";
        }
        resultArrays[2] = flag;
        resultArrays[3] = this.getPageCache().get("biztype");
        resultArrays[4] = this.getPageCache().get("billtype");
        resultArrays[5] = this.getPageCache().get(CURRENCY);
        int i = 6;
        for (String field : fieldsList) {
            resultArrays[i] = row.get(field);
            ++i;
        }
        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        resultArrays[6 + fieldsList.size()] = BigDecimal.ZERO;
        resultArrays[7 + fieldsList.size()] = BigDecimal.ZERO.subtract(periodendactualcost);
        resultArrays[8 + fieldsList.size()] = row.get("id");
        resultArrays[9 + fieldsList.size()] = row.get("costadjustbillid");
        resultArrays[10 + fieldsList.size()] = row.get("costadjustbillno");
        return resultArrays;
    }

    /**
     * 行数据,剔除了汇总表中没有的"currency", "periodnum", "afteramount", "margin", "id", "mversion"等字段
     *
     * @param allDataSet 记录
     */
    private void loadGroupByRowData(List<DataSet> allDataSet, List<String> fields) {
        // Grouped counterpart of loadDetailRowData, over a list of datasets. partitionSize counts
        // rows read, whether or not they pass the filters, and once reached it ends the loop over
        // all datasets.
        this.getModel().deleteEntryData("entryentity");
        BigDecimal qtyFrom = (BigDecimal) this.getModel().getValue("qtyfrom");
        BigDecimal qtyTo = (BigDecimal) this.getModel().getValue("qtyto");
        BigDecimal amtFrom = (BigDecimal) this.getModel().getValue("amtfrom");
        BigDecimal amtTo = (BigDecimal) this.getModel().getValue("amtto");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            // The excluded names are filled from the page cache or computed in getGroupVsRowArray,
            // so this loop and the value setter must skip the same set.
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string) && !"margin".equals(string) && !"periodnum".equals(string) && !"afteramount".equals(string) && !"biztype".equals(string) && !"billtype".equals(string)) {
                fieldsList.add(string);
            }
        }
        model.beginInit();
        TableValueSetter vs = this.getGroupTableValueSetter(fields);
        boolean isexcedata = this.getModel().getDataEntity().getBoolean(ISEXCEDATA);
        int count = 0;
        int partitionSize = this.getModel().getDataEntity().getInt(PARTITIONSIZE);
        boolean search = true;
        for (DataSet resultDataset : allDataSet) {
            if(!search) {
                break;
            }
            for (Row row : resultDataset) {
                BigDecimal quantity = (BigDecimal) row.get("periodendqty");
                BigDecimal amount = (BigDecimal) row.get("periodendactualcost");
                Boolean isQuantityZERO = (quantity.compareTo(BigDecimal.ZERO) == 0);
                Boolean isAmountZERO = (amount.compareTo(BigDecimal.ZERO) == 0);
                Boolean isQuantityLargeZERO = (quantity.compareTo(BigDecimal.ZERO) > 0);
                Boolean isAmountLargeZERO = (amount.compareTo(BigDecimal.ZERO) > 0);
                Boolean isQuantityLessZERO = (quantity.compareTo(BigDecimal.ZERO) < 0);
                Boolean isAmountLessZERO = (amount.compareTo(BigDecimal.ZERO) < 0);
                Boolean isQuantityNotZERO = (quantity.compareTo(BigDecimal.ZERO) != 0);
                Boolean isAmountNotZERO = (amount.compareTo(BigDecimal.ZERO) != 0);
                Boolean isExce1 = isQuantityZERO && isAmountNotZERO;
                Boolean isExce2 = isQuantityNotZERO && isAmountZERO;
                Boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
                Boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
                String quantityFilter = this.getModel().getDataEntity().getString(QUANTITY);
                String amountFilter = this.getModel().getDataEntity().getString(AMOUNT);
                boolean flag1 = false;
                boolean flag2 = false;
                if ("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter)) {
                    flag1 = true;
                } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                    flag1 = true;
                } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                    flag1 = true;
                } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                    flag1 = true;
                } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                    flag1 = true;
                } else if ("F".equals(quantityFilter)) {
                    flag1 = true;
                    if (qtyFrom != null) {
                        flag1 = quantity.compareTo(qtyFrom) >= 0;
                    }
                    if (qtyTo != null) {
                        flag1 = (flag1) && (quantity.compareTo(qtyTo) <= 0);
                    }
                }

                if ("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter)) {
                    flag2 = true;
                } else if ("B".equals(amountFilter) && isAmountZERO) {
                    flag2 = true;
                } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                    flag2 = true;
                } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                    flag2 = true;
                } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                    flag2 = true;
                } else if ("F".equals(amountFilter)) {
                    flag2 = true;
                    if (amtFrom != null) {
                        flag2 = amount.compareTo(amtFrom) >= 0;
                    }
                    if (amtTo != null) {
                        flag2 = (flag2) && (amount.compareTo(amtTo) <= 0);
                    }
                }
                if (flag1 && flag2) {
                    if (isexcedata) {
                        if (isExce1 || isExce2 || isExce3 || isExce4) {
                            vs.addRow(this.getGroupVsRowArray(row, fieldsList));
                        }
                    } else {
                        vs.addRow(this.getGroupVsRowArray(row, fieldsList));
                    }
                }
                int rowCount = vs.getCount();
                if (rowCount >= 1000) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                    vs = this.getGroupTableValueSetter(fields);
                }
                count += 1;
                if(partitionSize != 0 && count >= partitionSize) {
                    search = false;
                    break;
                }
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * The remaining fields, then periodnum, currency, afteramount, margin, biztype and billtype: n
     * + 6 columns, matching getGroupVsRowArray.
     */
    private TableValueSetter getGroupTableValueSetter(List<String> fields) {

        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string) && !"margin".equals(string) && !"periodnum".equals(string) && !"afteramount".equals(string) && !"biztype".equals(string) && !"billtype".equals(string)) {
                vs.addField(string);
            }
        }

        vs.addField("periodnum");
        vs.addField(CURRENCY);
        vs.addField(AFTERAMOUNT);
        vs.addField("margin");
        vs.addField("biztype");
        vs.addField("billtype");
        return vs;
    }

    /**
     * 当期调整单和余额表的关系
     *
     * @param balanceDataset 余额
     * @param filters        过滤条件
     * @return 结果集
     */
    private DataSet buildBalanceCostadjustData(DataSet balanceDataset, QFilter filters) {
        // Only balances whose own period equals the selected period (year × 100 + number) get link
        // rows. The links found are then paired with the current period's bills through
        // balAdjJoinCurCostAdjDs.
        List<Long> balanceids = new ArrayList<>(16);
        Iterator<Row> balanceIterator = balanceDataset.copy().iterator();
        while (balanceIterator.hasNext()) {
            Row row = balanceIterator.next();
            balanceids.add(row.getLong("id"));
        }
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue("periodfilter");
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        String balEntity = "cal_balance";
        boolean isNewBalance =  CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balEntity = "cal_bal";
        }
        QFilter curPeriodFilter = new QFilter("id", "in", balanceids);
        curPeriodFilter.and("period", "=", period);
        List<Long> curPeriodBalId = new ArrayList<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), balEntity, "id", curPeriodFilter.toArray(), null);
        try {
            for (Row row : dataSet) {
                curPeriodBalId.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        QFilter curPeriBalIdFilter = new QFilter("balanceid", "in", curPeriodBalId);
        DataSet balAdjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_costadjust", this.getBalCostAdjustFields(), new QFilter[]{filters,curPeriBalIdFilter}, "");
        balAdjDs = balAdjJoinCurCostAdjDs(balAdjDs);

        return balAdjDs;
    }

    /**
     * Derives exportflag, and a copy in exportflagbak, from each bill's status. billstatus C with
     * calstatus A gives C, B with C gives D, C with C gives E, and anything else gives B. The
     * isexportbill option filters on these letters.
     */
    private DataSet balAdjJoinCurCostAdjDs(DataSet balAdjDs){
        DataSet curPeriodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "id,billstatus,calstatus", getCurPeriodAdjFilter().toArray(), null);
        String[] fieldNames = balAdjDs.getRowMeta().getFieldNames();
        String flag = "case when billstatus = 'C' and calstatus = 'A' then 'C' when billstatus = 'B' and calstatus = 'C' then 'D' when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end as ";
        balAdjDs = balAdjDs.join(curPeriodDs).on("costadjustbillid","id").select(fieldNames, new String[]{flag + " exportflag", flag + " exportflagbak"}).finish();
        return balAdjDs;
    }

    /**
     * 构建获取余额表数据集的方法
     *
     * @param filters 过滤条件
     * @return 记录
     */
    private DataSet buildBalanceData(QFilter filters) {
        // Queries balances under the filter using query-style field names, where new-model fields
        // are aliased to periodendqty and periodendactualcost. Currency is dropped only for the
        // old model, and the material group long number is appended.
        String balName = "cal_balance";
        boolean isNewBalance;
        isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
        }
        String fields = getBalanceFields(false, true);
        if(!isNewBalance) {
            StringBuilder sb = new StringBuilder();
            String[] f = fields.split(",");
            for(int i = 0; i < f.length;i++){
                if(!("currency").equals(f[i])) {
                    if (i != f.length - 1) {
                        sb.append(f[i]).append(",");
                    } else {
                        sb.append(f[i]);
                    }
                }
            }
            fields = sb.toString();
        }

        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, fields + ",material.group.longnumber", new QFilter[]{filters}, "");
    }

    /**
     * Builds a comma list from a HashSet, so field order is not fixed. It holds the model's
     * dimension fields, id, calorg, baseunit, currency, quantity, cost, and extension fields that
     * exist on the balance entity. isVs keeps the grid names and keeps only extension fields that
     * are also grid entry fields. Otherwise the new model gives "baseqty_bal as periodendqty" when
     * isQueryDataSet is set, or bare baseqty_bal for loading objects.
     */
    private String getBalanceFields(boolean isVs , boolean isQueryDataSet) {
        Set<String> dimFields = new HashSet<>(16);
        boolean isNewBalance = false;
        String balName = "cal_balance";
        isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
            dimFields.addAll(CalBalanceModelHelper.getDimFieldList(false));
        } else {
            BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();
            dimFields = balanceDimFieldParser.getDimFields();
        }
        dimFields.add("id");
        dimFields.add("calorg");
        dimFields.add("baseunit");
        dimFields.add("currency");
        String periodEndQtyField = "periodendqty";
        String periodEndActualCostField = "periodendactualcost";
        if (isNewBalance && !isVs) {
            if(isQueryDataSet) {
                periodEndQtyField = "baseqty_bal as " + periodEndQtyField;
                periodEndActualCostField = "actualcost_bal as " + periodEndActualCostField;
            }else{
                periodEndQtyField = "baseqty_bal";
                periodEndActualCostField = "actualcost_bal";
            }
        }
        dimFields.add(periodEndQtyField);
        dimFields.add(periodEndActualCostField);
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        if(isVs) {
            Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("cal_excebalancesumlist").getAllFields();
            Set<String> entryFields = new HashSet<>(16);
            for(Map.Entry<String, IDataEntityProperty> mapEntry : allFields.entrySet()) {
                String key = mapEntry.getKey();
                IDataEntityProperty property = mapEntry.getValue();
                if(property.getParent() instanceof EntryType) {
                    entryFields.add(key);
                }
            }
            exFields.retainAll(entryFields);
        }
        dimFields.addAll(exFields);
        StringBuilder fields = new StringBuilder();
        for (String string : dimFields) {
            fields = fields.append(string).append(',');
        }
        return fields.toString().substring(0, fields.length() - 1);
    }

    /**
     * 汇总行数据，补充期间、币别、调整后金额、差额、业务类型和单据类型
     *
     * @param row 行
     * @param fieldsList 汇总字段
     * @return 行数组
     */
    private Object[] getGroupVsRowArray(Row row, List<String> fieldsList) {
        // Copies the fields in order, showing a missing exportflag as B. It then appends period,
        // currency, afteramount 0, margin equal to minus the cost, and the default business and
        // bill type.
        int size = fieldsList.size();
        Object[] resultArrays = new Object[6 + size];
        int i = 0;
        for (String field : fieldsList) {
            Object value = row.get(field);
            if (EXPORTFLAG.equals(field) && value == null) {
                value = "B";
            }
            resultArrays[i] = value;
            ++i;
        }
        resultArrays[size + 0] = this.getPageCache().get("periodfilter");
        resultArrays[size + 1] = this.getPageCache().get(CURRENCY);
        resultArrays[size + 2] = BigDecimal.ZERO;
        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        resultArrays[size + 3] = BigDecimal.ZERO.subtract(periodendactualcost);
        resultArrays[size + 4] = this.getPageCache().get("biztype");
        resultArrays[size + 5] = this.getPageCache().get("billtype");
        return resultArrays;
    }

    /**
     * Requires organization, cost account, period, sum type and a nonzero partition size, checked
     * in that order. The sum type and the period id are cached for the later steps.
     */
    private void chkInputBeforeQuery() {
        Object calOrg = this.getModel().getValue(CALORG);
        Object costaccount = this.getModel().getValue("costaccountfilter");
        DynamicObject period = (DynamicObject) this.getModel().getValue("periodfilter");
        Object sumType = this.getModel().getValue(SUMTYPE);
        Object partitionSize = this.getModel().getValue(PARTITIONSIZE);
        if (calOrg == null) {
            throw new KDBizException(ResManager.loadKDString("核算组织不能为空",
                    "ExceCostSummaryBillPlugin_21",
                    "fi-cal-formplugin"));
        } else if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿不能为空",
                    "ExceCostSummaryBillPlugin_22",
                    "fi-cal-formplugin"));
        } else if (period == null) {
            throw new KDBizException(ResManager.loadKDString("会计期间不能为空",
                    "ExceCostSummaryBillPlugin_23",
                    "fi-cal-formplugin"));
        }else if (sumType == null) {
            throw new KDBizException(ResManager.loadKDString("汇总依据不能为空",
                    "ExceCostSummaryBillPlugin_24",
                    "fi-cal-formplugin"));
        } else if (partitionSize == null || ((Integer)partitionSize).intValue() == 0) {
            throw new KDBizException(ResManager.loadKDString("分页条数不能为空",
                    "ExceCostSummaryBillPlugin_36",
                    "fi-cal-formplugin"));
        }
        this.getPageCache().put(SUMTYPE , sumType.toString());
        this.getPageCache().put("periodfilter" , period.getPkValue().toString());
    }

    /**
     * 设置币别及精度
     *
     * @param policyID 核算策略id
     */
    private void loadCurrencyData(String policyID) {
        // Caches the policy currency's id and amount precision and shows that currency in the
        // header.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID,"cal_bd_calpolicy");
        DynamicObject currency = obj.getDynamicObject("currency");
        Long currencyid = obj.getDynamicObject("currency").getLong("id");
        this.getPageCache().put(CURRENCY, currencyid.toString());
        this.getPageCache().put(AMT_PRECISION,String.valueOf(currency.getInt("amtprecision")));
        this.getModel().setValue(CURRENCY, currencyid);
        this.getView().updateView(CURRENCY);
    }

    /**
     * 根据界面条件返回余额表的过滤条件
     *
     * @param dataEntity 屏幕上的表头数据
     * @param fromButton 是否由查询按钮触发
     * @return 过滤条件
     */
    private QFilter buildBalanceFilter(DynamicObject dataEntity,boolean fromButton) {
        // 核算组织
        DynamicObject calOrgFilter = dataEntity.getDynamicObject(CALORG);
        // 成本账簿
        DynamicObject costAccountFilter = dataEntity.getDynamicObject(COSTACCOUNT);
        // 会计期间
        DynamicObject periodFilter = dataEntity.getDynamicObject(PERIOD);
        // 库存组织
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection(STORAGEORG);
        // 仓库
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection(WAREHOUSE);
        // 货位
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection(LOCATION);
        // The lot filter is free text split on ";", so "L1;L2" matches both lots.
        String lotFilter = dataEntity.getString(LOT);
        // 项目
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection(PROJECT);
        // 配置编码
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection(CONFIGUREDCODE);
        // 核算范围
        DynamicObjectCollection calRangeFilter = dataEntity.getDynamicObjectCollection(CALRANGE);

        // 构建过滤条件
        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));

        // Each multi-select filter adds an "in" condition only when something is chosen; an empty
        // selection leaves that dimension open.
        if (null != storageorgunitFilter && storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("storageorgunit", "in", pkSet));
        }

        if (null != warehouseFilter && warehouseFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("warehouse", "in", pkSet));
        }

        if (null != locationFilter && locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("location", "in", pkSet));
        }

        // A balance row is valid from its period up to, but not including, its endperiod: a row
        // with period 301 and endperiod 305 matches selected values 301 through 304.
        if (null != periodFilter) {
            int period = (int) (periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber"));
            filter.and("period", "<=", period);
            filter.and("endperiod", ">", period);
        }
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("lot", "in", lotSet);
        }
        if (null != projectFilter && projectFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("project", "in", pkSet);
        }
        if (null != configuredcodeFilter && configuredcodeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("configuredcode", "in", pkSet);
        }
        if (null != calRangeFilter && calRangeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(calRangeFilter);
            filter.and("calrange", "in", pkSet);
        }
        String periodEndActualCostField = "periodendactualcost";
        String periodEndQtyField = "periodendqty";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            periodEndActualCostField = "actualcost_bal";
            periodEndQtyField = "baseqty_bal";
        }
        // Options B to E go into the database filter only for the query button in detailed mode.
        // F, and the grouped mode, are handled when rows are loaded.
        if(fromButton) {
            String quantityFilter = dataEntity.getString(QUANTITY);
            String amountFilter = dataEntity.getString(AMOUNT);
            String sumType = this.getPageCache().get(SUMTYPE);
            //仅明细方式在查询时按数量和金额过滤
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                if ("B".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "=", 0));
                } else if ("C".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "!=", 0));
                } else if ("D".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, ">", 0));
                } else if ("E".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "<", 0));
                }

                if ("B".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "=", 0));
                } else if ("C".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "!=", 0));
                } else if ("D".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, ">", 0));
                } else if ("E".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "<", 0));
                }
            }
        }
        // The material bounds come from MatFromToFilter, applied to the balance's material field.
        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection(MATERIALFROM);
        DynamicObject materialTo = this.getModel().getDataEntity().getDynamicObject(MATERIALTO);
        String matProp = "material";
        QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);

        return filter;
    }

    /**
     * 基础的过滤条件：核算组织、成本账簿
     */
    private QFilter getBaseFilter(long orgID, long costAccountID) {
        // Org and cost account condition shared by the balance filter, the current-period bill
        // filter and the processing check.
        QFilter filter = new QFilter("calorg", "=", orgID);
        filter.and(new QFilter("costaccount", "=", costAccountID));
        return filter;
    }


    /**
     * Each row of a multi-select base-data collection holds its record under fbasedataid, and that
     * record's primary key is collected.
     */
    private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
        int size = mulColls.size();
        Set<Object> pkSet = new HashSet<>(size);
        for (int i = 0; i < size; ++i) {
            Object pk = mulColls.get(i).getDynamicObject("fbasedataid").getPkValue();
            pkSet.add(pk);
        }
        return pkSet;
    }

    /**
     * With more than one starting material, the range end is cleared and locked; with one, that
     * material is copied into materialto; with none, materialto is cleared. The changes run
     * between beginInit and endInit, and the field is refreshed explicitly.
     */
    private void materialFromChange() {
        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection(MATERIALFROM);
        int size = materialFrom.size();
        this.getModel().beginInit();
        if (size > 1) {
            this.getModel().setValue(MATERIALTO, null);
            this.getView().setEnable(Boolean.FALSE, new String[]{MATERIALTO});
        } else {
            if (materialFrom.size() == 1) {
                this.getModel().setValue(MATERIALTO, materialFrom.get(0).getDynamicObject("fbasedataid").getPkValue());
            } else {
                this.getModel().setValue(MATERIALTO, null);
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{MATERIALTO});
        }
        this.getModel().endInit();
        this.getView().updateView(MATERIALTO);
    }

    /**
     * Narrows each F7 list to the current header or row context before it opens.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (CALORG.equals(sourceID)) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
            // A null permission list leaves the org list unfiltered.
            if (calorgList != null) {
                QFilter qf = new QFilter("id", "in", calorgList);
                showParameter.getListFilterParameter().setFilter(qf);
            }
        } else if (COSTACCOUNT.equals(sourceID)) {
            // Cost accounts need an org first, and the list shows only that org's accounts.
            DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
            if (calOrg == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入核算组织",
                        "ExceCostSummaryBillPlugin_25",
                        "fi-cal-formplugin"));
            }
            QFilter qf = new QFilter("calorg", "=", calOrg.getPkValue());

            showParameter.getListFilterParameter().setFilter(qf);
        } else if (STORAGEORG.equals(sourceID)) {
            DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
            List<Long> storageOrgIdList = new ArrayList<>();
            if (null != calOrg) {
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            }
            QFilter qf = new QFilter("id", "in", storageOrgIdList);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if (WAREHOUSE.equals(sourceID)) {
            DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue(STORAGEORG);
            DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
            // The -1 id filter keeps the list empty when the helper finds no warehouses. The org
            // scope is set to 0 and existing filters are replaced, so only this id condition
            // applies.
            QFilter q = new QFilter("id", "=", -1L);
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
            if (set.size() > 0) {
                q = new QFilter("id", "in", set);
            }

            showParameter.setUseOrgId(0L);
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.clear();
            qFilters.add(q);
        } else if (LOCATION.equals(sourceID)) {
            DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue(WAREHOUSE);
            // Without chosen warehouses, the -1 id filter shows nothing.
            QFilter q = new QFilter("id", "=", -1L);
            if (warehouses != null && warehouses.size() > 0) {
                Set<Object> set = new HashSet<>(16);
                for (DynamicObject info : warehouses) {
                    set.add(info.getDynamicObject("fbasedataid").getLong("id"));
                }
                q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
            }
            showParameter.getListFilterParameter().setFilter(q);
        } else if (PERIOD.equals(sourceID)) {
            DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccountInfo);
            // Without a period condition from PeriodHelper, "1!=1" shows an empty list.
            if (q == null) {
                q = QFilter.of("1!=1");
            }
            showParameter.getListFilterParameter().setFilter(q);
        }
        //单据类型
        else if ("billtype".equals(sourceID)) {
            // Takes bill types from the common setting according to the row's business type: A
            // uses the inbound list and B the outbound list. Any other value gives an empty id
            // set, and a null business type leaves the list as it is.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String biztype = (String) this.getModel().getValue("biztype" , rowIndex);
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection billTypes = null;
            if(biztype != null) {
                if (biztype.equals("A")) {
                     billTypes = setting.getDynamicObjectCollection("calinbilltypes");
                }else if(biztype.equals("B")){
                    billTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                }
                Set<Long> billTypeIds = new HashSet<>(16);
                if(billTypes != null) {
                    DynamicObject billType = null;
                    for(int i = 0; i < billTypes.size();i++) {
                        billType = billTypes.get(i);
                        if(billType.getDynamicObject("fbasedataid") != null) {
                            billTypeIds.add((Long) billType.getDynamicObject("fbasedataid").getPkValue());
                        }
                    }
                }
                QFilter q = new QFilter("id","in",billTypeIds);
                showParameter.getListFilterParameter().setFilter(q);
            }
        } else if (MATERIALFROM.equals(sourceID) || MATERIALTO.equals(sourceID)) {
            ReportF7Helper.beforeF7Select4Material(event);
        }else if(CALRANGE.equals(sourceID)) {
            DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
            if (costAccountInfo != null) {
                QFilter q = new QFilter("costaccount", "=", costAccountInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(q);
            }
        }
    }


    /**
     * 构建期末余额出单头信息
     * @param biztype 业务类型
     * @param billtype 单据类型
     * @return 单据信息
     */
    private DynamicObject createCostAdjustHead(String biztype , Long billtype) {
        // Builds a header for one business and bill type. Currency and creator come from the page
        // cache, and business and booking date are the cost account's current period end. Status
        // is B, createtype ends as END_BAL_BILL (the value checkCalingBill searches for),
        // counterparty type is supplier for A and customer otherwise, and the bill number comes
        // from BillNoHelper under the org.
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject(CALORG);
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        costAdjustBill.set("currency", this.getPageCache().get(CURRENCY));
        Date perioddate = PeriodHelper.getCurrentPeriodenddate(costAccount.getLong("id"));
        costAdjustBill.set("bizdate", perioddate);
        costAdjustBill.set("bookdate", perioddate);
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("createtype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
        costAdjustBill.set("costaccount", costAccount.getLong("id"));
        costAdjustBill.set("calorg", calorg.getLong("id"));
        costAdjustBill.set("creator", this.getPageCache().get("userId"));
        costAdjustBill.set("createtime", DateUtils.getCurrentSystemDate());
        costAdjustBill.set("biztype",biztype);
        costAdjustBill.set("billtype",billtype);
        if("A".equals(biztype)){
            costAdjustBill.set("cstype","bd_supplier");
        }else{
            costAdjustBill.set("cstype","bd_customer");
        }
        String number =  BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill, calorg.getPkValue().toString());
        costAdjustBill.set("billno",number);
        return costAdjustBill;
    }


    /**
     * 构建中间表信息
     * @param balanceid 余额id
     * @param adjustamt 调整金额
     * @return 中间表数据
     */
    private DynamicObject createBalanceCostAdjustBill(String balanceid, BigDecimal adjustamt) {
        // Link record for the job, holding the balance id as text and the amount to adjust.
        DynamicObject BalanceCostAdjust = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
        BalanceCostAdjust.set("balanceid", balanceid);
        BalanceCostAdjust.set("adjustamt", adjustamt);
        return BalanceCostAdjust;
    }

    /**
     * 单独计算的情况建分录信息
     * @param costAdjustBill 单据
     * @param entryentity 单据分录
     * @param dy 余额
     * @return 单据
     */
    private DynamicObject createCostAdjustEntry(DynamicObject costAdjustBill, DynamicObject entryentity, DynamicObject dy, String biztype, Integer seq) {
        // Entry for a detailed row. Dimensions are taken as ids from the loaded balance object,
        // extension fields are copied by CommonSettingHelper.setExFieldValue, and the amount is
        // the grid margin, negated for business type B.
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);
        costAdjustEntry.set("storageorgunit", dy.getLong("storageorgunit.id"));
        costAdjustEntry.set("material", dy.getLong("material.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("lot", dy.getString("lot"));
        BigDecimal margin = entryentity.getBigDecimal("margin");
        if("B".equals(biztype)){
            margin = margin.multiply(new BigDecimal(-1));
        }
        costAdjustEntry.set("adjustamt", margin);
        costAdjustEntry.set("warehouse", dy.getLong("warehouse.id"));
        costAdjustEntry.set("location", dy.getLong("location.id"));
        costAdjustEntry.set("ownertype", dy.get("ownertype"));
        costAdjustEntry.set("owner", dy.getLong("owner.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("baseunit", dy.getLong("baseunit.id"));
        costAdjustEntry.set("project", dy.getLong("project.id"));
        costAdjustEntry.set("invtype", dy.getLong("invtype.id"));
        costAdjustEntry.set("invstatus", dy.getLong("invstatus.id"));
        costAdjustEntry.set("tracknumber", dy.getLong("tracknumber.id"));
        costAdjustEntry.set("configuredcode", dy.getLong("configuredcode.id"));
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        String balName = "cal_balance";
        boolean isNewBalance =  CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType(balName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, costAdjustEntry, dy);
        return costAdjustBill;
    }

    /**
     * 按余额行数据填充调整单分录
     * @param costAdjustBill 单据
     * @param row 余额行
     * @param margin 差额
     * @return 单据
     */
    private DynamicObject createGroupCostAdjustEntry(DynamicObject costAdjustBill, Row row, BigDecimal margin, Integer seq) {
        // Entry from a query row whose columns already hold ids. Extension fields that exist on
        // CAL_BALANCE are copied by name.
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);
        costAdjustEntry.set("storageorgunit", row.get("storageorgunit"));
        costAdjustEntry.set("material", row.get("material"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("lot", row.get("lot"));
        costAdjustEntry.set("warehouse", row.get("warehouse"));
        costAdjustEntry.set("location", row.get("location"));
        costAdjustEntry.set("ownertype", row.get("ownertype"));
        costAdjustEntry.set("owner", row.get("owner"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("baseunit", row.get("baseunit"));
        costAdjustEntry.set("project", row.get("project"));
        costAdjustEntry.set("invtype", row.get("invtype"));
        costAdjustEntry.set("invstatus", row.get("invstatus"));
        costAdjustEntry.set("configuredcode", row.get("configuredcode"));
        costAdjustEntry.set("tracknumber", row.get("tracknumber"));
        costAdjustEntry.set("adjustamt",margin);
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, row.get(item));
        }
        return costAdjustBill;
    }

    /**
     * Same as createGroupCostAdjustEntry, but reads the map built by addMapRow, so both must use
     * the same keys.
     */
    private DynamicObject createGroupCostAdjustEntryDivide(DynamicObject costAdjustBill, Map<String, Object> map, BigDecimal margin, Integer seq) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);
        costAdjustEntry.set("storageorgunit", map.get("storageorgunit"));
        costAdjustEntry.set("material", map.get("material"));
        costAdjustEntry.set("assist", map.get("assist"));
        costAdjustEntry.set("lot", map.get("lot"));
        costAdjustEntry.set("warehouse", map.get("warehouse"));
        costAdjustEntry.set("location", map.get("location"));
        costAdjustEntry.set("ownertype", map.get("ownertype"));
        costAdjustEntry.set("owner", map.get("owner"));
        costAdjustEntry.set("assist", map.get("assist"));
        costAdjustEntry.set("baseunit", map.get("baseunit"));
        costAdjustEntry.set("project", map.get("project"));
        costAdjustEntry.set("invtype", map.get("invtype"));
        costAdjustEntry.set("invstatus", map.get("invstatus"));
        costAdjustEntry.set("configuredcode", map.get("configuredcode"));
        costAdjustEntry.set("adjustamt",margin);
        costAdjustEntry.set("tracknumber", map.get("tracknumber"));
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, map.get(item));
        }
        return costAdjustBill;
    }

    /**
     * Polled by the progress bar. It copies the stored percent, and once cacheId is present it
     * either rethrows a stored error or loads the cached result into the grid by sum type. The
     * finally block removes cacheId and the progress key, so later ticks do nothing until the next
     * query.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = this.getPageCache().get("cacheId");

        String process = this.getPageCache().get(BAR_KEY);
        if (process != null && process.length() != 0) {
            int p = Integer.parseInt(process);
            progressEvent.setProgress(p);
        }
        if (!StringUtils.isEmpty(cacheId)) {
            try{
                AlgoContext ctx = Algo.newContext();
                Throwable e = null;
                try {
                    // An error text becomes an exception before the bar is touched, so the outer
                    // catch reports it and stops the bar.
                    if(cacheId.startsWith(Exception.class.getName())) {
                        throw new KDBizException(cacheId);
                    }
                    ProgressBar bar = this.getView().getControl("progressbarap");
                    bar.stop();
                    if(cacheId.startsWith(Exception.class.getName())) {
                        throw new KDBizException(cacheId);
                    }
                    String sumType = this.getPageCache().get(SUMTYPE);
                    if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                        logger.info("output cacheId is : " + cacheId);
                        progressEvent.setProgress(80);
                        bar.setPercent(80);
                        // Rebuilds the cached result by id under a new Algo instance.
                        DataSet detailDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        //分页变量截取详细列表的前N条数据
                        int partitionSize = this.getModel().getDataEntity().getInt(PARTITIONSIZE);
                        // For the detailed type, the partition limit is applied again to the
                        // cached rows.
                        if(partitionSize != 0) {
                            detailDataset = detailDataset.top(partitionSize);
                        }
                        progressEvent.setProgress(90);
                        bar.setPercent(90);
                        loadDetailRowData(detailDataset);
                    } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                        // Rebuilds the same field list as the pool thread, so the grid columns
                        // match the cached result.
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = (EntryProp)entitytype.getProperty("entryentity");
                        for(IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()){
                            if(!(pro instanceof AmountProp) && !(pro instanceof QtyProp) && !(pro instanceof LongProp)) {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");
                        logger.info("output cacheId is : " + cacheId);
                        DataSet detailDataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        logger.info("dataSet out put is finished");
                        progressEvent.setProgress(80);
                        bar.setPercent(80);
                        List<DataSet> list = new ArrayList<>(16);

                        list.add(detailDataSet);
                        List<String> fields = new ArrayList<>(32);
                        fields.addAll(allField);
                        fields.add("periodendqty");
                        fields.add("periodendactualcost");
                        fields.add("margin");
                        this.loadGroupByRowData(list, fields);
                        progressEvent.setProgress(90);
                        bar.setPercent(90);
                    }
                } catch (Throwable innerError) {
                    e = innerError;
                    throw innerError;
                } finally {
                    // Closes the Algo context, adding any close failure as suppressed to an error
                    // already thrown, the way try-with-resources does.
                    if (ctx != null) {
                        if (e != null) {
                            try {
                                ctx.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            ctx.close();
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("exceCostSummaryBillPlugin after asynchronized error : ", e);
                String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错",
                        "ExceCostSummaryBillPlugin_31",
                        "fi-cal-formplugin");
                String errorContent = e.getMessage();
                if(!StringUtils.isEmpty(errorContent)) {
                    if (errorContent.length() > 250){
                        // Same 251-character cut as on the query path.
                        errorContent = errorContent.substring(0, 251);
                    }
                }
                this.getView().showErrorNotification(errorMsg + errorContent);
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
            } finally {
                this.getPageCache().remove("cacheId");
                this.getPageCache().remove(BAR_KEY);
                // The progress is set to 100 just before the test, so the bar is hidden after a
                // one-second sleep.
                progressEvent.setProgress(100);
                if (progressEvent.getProgress() == 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.getView().setVisible(Boolean.FALSE, "progressbarap");
                }
            }
        }
    }

    /**
     * Retypes balanceids_tag to string on each set. Single-entry ranges take their divide values
     * from that entry: those rows are split off and their divide columns are replaced by the
     * entry's through a left join on calrangeid = id. The other rows are reselected in the same
     * order, and the two parts are unioned.
     */
    private List<DataSet> coverEntryOne(List<Long> entryEqualOne, List<Long> equalZero, DataSet oneEntryDataSet, List<DataSet> allResult) {
        for(DataSet dataSet : allResult){
            dataSet.getRowMeta().getField("balanceids_tag").setDataType(DataType.StringType);
        }
        if (oneEntryDataSet == null) {
            return allResult;
        }
        String[] oneEntryFields = oneEntryDataSet.getRowMeta().getFieldNames();
        List<DataSet> cover = new ArrayList<>(16);
        Set<String> illegal = new HashSet<>(16);
        illegal.add("entry.id");
        illegal.add("id");
        for (DataSet groupDataSet : allResult) {
            DataSet oneEntry = entryEqualOne.size() > 0 ? groupDataSet.copy().filter(new QFilter("calrangeid", "in", entryEqualOne).toString()) : null;
            DataSet rest = entryEqualOne.size() > 0 ? groupDataSet.copy().filter(new QFilter("calrangeid", "not in", entryEqualOne).toString()) : groupDataSet;

            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            for (String field : oneEntryFields) {
                if(StringUtils.isEmpty(field)) {
                    continue;
                }
                if (!illegal.contains(field)) {
                    // Example: entry fields id, entry.id and entry.warehouse give the right-hand
                    // select "entry.warehouse as warehouse". warehouse is dropped from the left
                    // side and appended last, so both parts share one column order.
                    sb2.append(field).append(" as ").append(field.replace("entry.","")).append(",");
                    sb1.append(field.replace("entry.","")).append(",");
                }
            }
            String rightSelect = sb2.length() == 0 ? sb2.toString() : sb2.substring(0, sb2.length() - 1);
            String shouldRemove = sb1.length() == 0 ? sb1.toString() : sb1.substring(0, sb1.length() - 1);
            String[] remove = shouldRemove.split(",");
            String[] leftFields = groupDataSet.getRowMeta().getFieldNames();

            List<String> unique = new ArrayList<>(16);
            Set<String> delete = new HashSet<>(Arrays.asList(remove));
            for (String field : leftFields) {
                if (!delete.contains(field)) {
                    unique.add(field);
                }
            }
            String[] l = unique.toArray(new String[unique.size()]);
            String[] r = (shouldRemove == null || shouldRemove.length() == 0) ? new String[]{} : shouldRemove.split(",");// shouldRemove为空时r为空数组

            String[] sameOrderField = new String[l.length + r.length];
            int index = 0;
            for(int i = 0; i < l.length;i++) {
                if(l[i] == null || l[i].length() == 0){
                    continue;
                }
                sameOrderField[index++] = l[i];
            }
            for(int i = 0; i < r.length;i++) {
                if(r[i] == null || r[i].length() == 0){
                    continue;
                }
                sameOrderField[index++] = r[i];
            }
            if (rightSelect != null && rightSelect.length() != 0 && oneEntry != null && oneEntryDataSet != null) {
                oneEntry = oneEntry.leftJoin(oneEntryDataSet.copy()).on("calrangeid", "id").select(l, rightSelect.split(",")).finish();
            }
            rest = rest.select(sameOrderField);
            DataSet newDataSet = null;
            if(oneEntry == null || rest == null) {
                newDataSet = oneEntry == null ? rest : oneEntry;
            }else {
                newDataSet = oneEntry.union(rest).select(sameOrderField);
            }
            // Ranges with no entry or one entry are treated as ungrouped, so their rows get
            // calrangeid 0.
            Set<Long> lessEqualOne = new HashSet<>(16);
            lessEqualOne.addAll(equalZero);
            lessEqualOne.addAll(entryEqualOne);
            // 分录数不超过一条的核算范围，核算范围置为0
            newDataSet = removeLessEqualOneEntryCalRangeId(newDataSet,lessEqualOne);
            cover.add(newDataSet);
        }


        return cover;
    }

    /**
     * Rows of the given ranges lose calrangeid and get it back as Long 0, added as the last
     * column. The other rows are reselected in that order so the two parts can be unioned. An
     * empty set returns the input unchanged.
     */
    public DataSet removeLessEqualOneEntryCalRangeId(DataSet dataSet, Set<Long> lessEqualOne) {
        if(lessEqualOne.size() == 0) {
            return dataSet;
        }
        DataSet lessEqualOneDataSet = lessEqualOne.size() > 0 ? dataSet.copy().where(new QFilter(NOTEMPTY_GROUPFIELD, "in", lessEqualOne).toString()) :null;
        String[] fieldNames = null;
        if(lessEqualOneDataSet != null) {
            lessEqualOneDataSet = lessEqualOneDataSet.select(removeCalRangeIdSelectStr(lessEqualOneDataSet)).addField("Long(0)", "calrangeid");
            fieldNames = lessEqualOneDataSet.getRowMeta().getFieldNames();
        }
        DataSet rest = lessEqualOne.size() > 0 ? dataSet.copy().where(new QFilter(NOTEMPTY_GROUPFIELD, "not in", lessEqualOne).toString()) : dataSet;
        rest = fieldNames != null ? rest.select(fieldNames) : rest;
        return lessEqualOneDataSet != null ? lessEqualOneDataSet.union(rest) : rest;
    }

    /**
     * Assumes exactly one calrangeid column, since the result has one slot fewer than the input.
     */
    public static String[] removeCalRangeIdSelectStr(DataSet dataSet) {
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        String[] result = new String[fieldNames.length - 1];
        int index = 0;
        for (String field : fieldNames) {
            if(!NOTEMPTY_GROUPFIELD.equals(field)) {
                result[index++] = field;
            }
        }
        return result;
    }

    /**
     * Sets the bar directly; the page-cache progress key is written separately.
     */
    public void setProgress(int process){
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(process);
    }

    /**
     * 按汇总依据取余额与调整单关系的明细数据
     */
    private DataSetX getDetailDataSetX(QFilter filters ,String sumType , List<Object> container , JobSession session, Long costAccountId) {
        // Builds the detail DataSetX. Link rows of current-period bills form one input, balances
        // come in material batches from buildBalanceDataXNew, and in HUAFENYIJU mode each balance
        // passes through MatchCalRangeDataXFunction with the cost account id. Links are attached
        // only to balances whose period equals the selected one and joined back to every balance.
        // The rows are grouped with margin summed, then filtered by ExceCostSummaryFilterFunction
        // and the export-flag option.
        DataSetX allBalCostadjustDatasetX = session.fromInput(createBalCostAdjustData());
        DynamicObject periodObject =  getModel().getDataEntity().getDynamicObject("periodfilter");
        int period = periodObject.getInt("periodyear") * 100 + periodObject.getInt("periodnumber");
        DataSetX balCostadjustDatasetX;
        this.getPageCache().put(BAR_KEY, "15");
        DataSetX balanceDatasetX;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters,sumType, session , container);
        } else {
            balanceDatasetX = this.getDefaultEmptyDataSetX(session);
        }
        this.getPageCache().put(BAR_KEY, "25");
        if(SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = balanceDatasetX.flatMap(new MatchCalRangeDataXFunction(balanceDatasetX.getRowMeta(), costAccountId,
                    new String[]{"calrangeid", "caldimension", "mal_group_longnumber","material"}));
        }
        // A balance row whose own period differs from the selected one keeps its row, but its link
        // columns stay null.
        balCostadjustDatasetX = balanceDatasetX.leftJoin(allBalCostadjustDatasetX).on("id" , "balanceid").filter(new QFilter("period" , "=" , period).toString());
        this.getPageCache().put(BAR_KEY, "50");
        DataSetX detailDatasetX = balanceDatasetX.leftJoin(balCostadjustDatasetX)
                .on("id", "balanceid")
                .select(balanceDatasetX.getRowMeta().getFieldNames(), (String[]) ArrayUtils.concatAll(fields2, new String[][]{{"exportflagbak"}}));

        detailDatasetX = detailDatasetX.groupBy((String[]) ArrayUtils.concatAll(balanceDatasetX.getRowMeta().getFieldNames(), new String[][]{{"balanceid", "costadjustbillid", "costadjustbillno", EXPORTFLAG, "exportflagbak"}}))
                .sum("margin");

        detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta()));

        this.getPageCache().put(BAR_KEY, "75");
        String isExportBill = (String) this.getModel().getValue(ISEXPORTBILL);
        if (("B").equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        } else if (("C").equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        } else if (("D").equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        } else if(("E").equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }
        return detailDatasetX;
    }

    private DataSetX getDefaultEmptyDataSetX(JobSession session){
        ArrayList<Input> inputList = new ArrayList<>();
        DataSet defaultEmptyDataSetX = QueryServiceHelper.queryDataSet(this.getClass().getName() , "cal_balance", "id", new QFilter[]{new QFilter("id", "=", 0)}, "");
        inputList.add(new DataSetInput(defaultEmptyDataSetX));
        return session.fromInput(inputList.toArray(new Input[0]));
    }


    /**
     * Splits the distinct materials under the filter into batches of getBatchSize. With size 5000
     * and 12000 materials, keys 1 and 2 hold 5000 each and key 3 the last 2000. Fewer than 5000 go
     * under key 0, and an exact multiple leaves the last key with an empty set. Each batch becomes
     * one OrmInput.
     */
    private DataSetX buildBalanceDataXNew(QFilter filters, String sumType, JobSession session, List<Object> container){
        String balName = "cal_balance";
        boolean isNewBalance =  CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
        }
        DataSet material = QueryServiceHelper.queryDataSet(this.getClass().getName(), balName , "material", new QFilter[]{filters}, "").distinct();
        Map<Integer,Set<Long>> materialIdMap = new HashMap<>(16);
        int lot = 0;
        int size = getBatchSize();
        Set<Long> materialIdSet = new HashSet<>(16);
        for (Row row: material) {
            materialIdSet.add(row.getLong("material"));
            if (materialIdSet.size() == size) {
                lot += 1;
                Set<Long> idSet = new HashSet<>(materialIdSet);
                materialIdMap.put(lot ,idSet);
                materialIdSet.clear();
            }
        }
        if(lot == 0) {
            materialIdMap.put(lot ,materialIdSet);
        } else {
            lot += 1;
            materialIdMap.put(lot ,materialIdSet);
        }
        return session.fromInput(createBalanceData(materialIdMap, container, filters, sumType, balName));
    }

    /**
     * Reads the exceCostSize value from the scm database's parameter table, taking the first row
     * and parsing it as an int; without a row, 5000 is used.
     */
    private int getBatchSize() {
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 1361471785928782848 AND FKEY = 'exceCostSize'";
        DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
        Iterator<Row> batSizeIterator = batSizeData.iterator();
        if (batSizeIterator.hasNext()) {
            Row batSizeRow = batSizeIterator.next();
            defaultSize = Integer.parseInt(batSizeRow.get("FVALUE").toString());
        }
        return defaultSize;
    }
}
