/*
 * Scheduled task that rebuilds grouping records by hand, then refreshes balances for the business
 * bills that got new relations. execute may take a per-account distributed lock and parses
 * billnos, startdate and bizentityobjects from the parameter map. It then chooses between the
 * business-group rebuild in BizGroupRecordHelper and rebuildGroupRecordByHand.
 * rebuildGroupRecordByHand deletes old records through deleteGroupRecords, whose path depends on
 * the new group model flag, and then recreates relations under the same bill-number or date
 * condition. The resulting business bill ids are mapped to cost record ids by getCostRecIds and
 * passed to the balance update operation.
 */
package kd.fi.cal.formplugin.account;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * @Description 凭证合并设置：手动刷新成组关系
 * 
 */
public class BillGroupSettingHandleTask extends AbstractTask {
	/** 独占锁key */
	private static final String DLOCK_KEY = "cal_refreshGroupLock#";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		DLock lock = null;
		try (AlgoContext context = Algo.newContext()) {
			if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HAND_GROUPBILL_SETTING)){
				// The lock is only taken when HAND_GROUPBILL_SETTING is on. Its key carries the
				// current account id, so a second run for the same account fails at once with a
				// business exception instead of waiting.
				lock = DLock.create(DLOCK_KEY + CacheKeyUtil.getAcctId());
				if (!lock.tryLock()) {
					ErrorCode errorCode = new ErrorCode("refresActGroupRunning", ResManager
							.loadKDString("后台正在刷新成组关系数据，请稍后再试。", "CostAccountGroupRecordHelper_2", "fi-cal-business"));
					throw new KDBizException(errorCode);
				}
			}
			
			String billnos = (String) paramMap.get("billnos");
			String startdateStr = (String) paramMap.get("startdate");
			String bizentityobjects = (String) paramMap.get("bizentityobjects");
			Date startdate = null;
			if (!StringUtils.isEmpty(startdateStr)) {
				// startdate arrives as epoch milliseconds in string form. An empty value leaves it
				// null, which rules out the split-by-day path and the date branch of
				// rebuildGroupRecordByHand.
				startdate = new Date(Long.parseLong(startdateStr));
			}
			Set<String> billnoSet = new HashSet<>(16);
			if (StringUtils.isNotEmpty(billnos)) {
				billnos = billnos.trim();
				// Whitespace, line breaks and semicolons all become commas. For example, "A01;
				// A02\nA03" becomes "A01,,A02,A03", and the empty piece is dropped by the loop
				// below.
				billnos = billnos.replaceAll("[\\s\\n\\r\\;]", ",");
				String[] billNos = billnos.split(",");

				for (String b : billNos) {
					if (StringUtils.isNotEmpty(b)) {
						billnoSet.add(b.trim());
					}
				}
			}

			Set<String> formids = new HashSet<>(4);
			if (StringUtils.isNotEmpty(bizentityobjects)) {
				String[] entities = bizentityobjects.split(",");

				for (String entity : entities) {
					formids.add(entity);
				}
			}
			Set<Long> createBizBillIds = new HashSet<>(4);

			if (AcctGroupModelHelper.isBizGroupModel()) {
				// 业务凭证合并
				int splitDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.HAND_BIZGROUPBILL_SPLITDAY);
				// Splitting needs both a positive day count and a start date. Otherwise a single
				// call covers everything from startdate, with null as the end date.
				if (splitDay > 0 && startdate != null) {
					List<Date[]> splitDates = DateUtils.getSplitDate(startdate, splitDay);
					// 分天重构拆分
					for (Date[] splitDate : splitDates) {
						try (TraceSpan span = Tracer.create("BillGroupSettingHandleTask" + splitDates.size(),
								"reCreateBizGroupRecord" + splitDates.size())) {
							BizGroupRecordHelper bizGroupRecordHelper = new BizGroupRecordHelper();
							Set<Long> bizBillIds = bizGroupRecordHelper.reCreateBizGroupRecord(formids, billnoSet,
									splitDate[0], splitDate[1]);
							// Ids from each date slice are merged into one set for the balance
							// refresh, and each slice runs in its own trace span.
							createBizBillIds.addAll(bizBillIds);
						}
					}
				} else {
					// 不拆分重构
					BizGroupRecordHelper bizGroupRecordHelper = new BizGroupRecordHelper();
					createBizBillIds = bizGroupRecordHelper.reCreateBizGroupRecord(formids, billnoSet, startdate, null);
				}
			} else {
				createBizBillIds = rebuildGroupRecordByHand(startdate, billnoSet);
			}

			// 按照业务单据对应的成本记录刷新余额
			boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
			String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
			Boolean updateDomainBal = CalDbParamServiceHelper
					.getBoolean(CalDbParamConstant.UPDATE_DOMAIN_BAL);
			// Balances are refreshed only under the new balance model, only when the calculation
			// model is B or UPDATE_DOMAIN_BAL is set, and only if some business bill got new group
			// relations.
			if (("B".equals(calcModel) || updateDomainBal) && isNewBalance && createBizBillIds != null
					&& !(createBizBillIds.isEmpty())) {
				Set<Long> costRecIds = getCostRecIds(createBizBillIds);
					new BalanceOpInvoker().invokeCostRecordUpdateBalOp(costRecIds, null);
			}
		} finally {
			// Releasing the lock in finally frees it even when the rebuild throws. lock stays null
			// when the setting is off.
			if (lock != null) {
				lock.close();
			}
		}
	}

	/**
	 * 重构成组关系
	 * @param startdate 起始登账日期
	 * @param billnoSet 单据编号
	 * @return 创建成组关系的业务单据id
	 */
	private Set<Long>  rebuildGroupRecordByHand(Date startdate, Set<String> billnoSet) {
		QFilter qFilter;
		Set<Long> auditCalBizBill = null;
		BillGroupRelationHelper groupHelper = new BillGroupRelationHelper();
		// 前端传了单据编号，根据单据编号删单据
		if (!billnoSet.isEmpty()) {
			qFilter = new QFilter("entryentity.billno", QCP.in, billnoSet);
			auditCalBizBill = deleteGroupRecords(qFilter, billnoSet, startdate);

			// Relations are recreated for the same bills just deleted. The record entity filters
			// on entryentity.billno, while the relation source uses bizbillno.
			qFilter = new QFilter("bizbillno", QCP.in, billnoSet);
			groupHelper.createRelations(qFilter);
		}
		// 前端传递了起始日期，根据日期删单据
		else if (startdate != null) {
			qFilter = new QFilter("entryentity.bookdate", ">=", startdate);

			auditCalBizBill = deleteGroupRecords(qFilter, billnoSet, startdate);

			qFilter = new QFilter("bookdate", ">=", startdate);
			groupHelper.createRelations(qFilter);
		}
			
		// 更新业务组成本域
		if (!(null == auditCalBizBill || auditCalBizBill.isEmpty()) && AcctGroupModelHelper.isNewGroupModel()) {
			CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
			costDomainGroupHelper.insertAndUpdateCostDomainGroup(auditCalBizBill,null);
		}

		Set<Long> createBizBillIds = groupHelper.getCreateBizBillIds();
		return createBizBillIds;
	}

	/**
	 * 删除成组记录
	 * @param qFilter 成组记录过滤条件
	 * @param billnoSet 单据编号
	 * @param startdate 起始登账日期
	 * @return 已审核的核算单id
	 */
	private Set<Long> deleteGroupRecords(QFilter qFilter, Set<String> billnoSet, Date startdate) {
		// Under the old group model this set is always returned empty; only the new-model branch
		// fills it.
		Set<Long> auditCalBizBill = new HashSet<>(16); 
		if (!AcctGroupModelHelper.isNewGroupModel()) {
			String entity = "cal_groupbillrecord";
			String selectFields = "id,entryentity.bizbillid bizbillid";
			DataSet recordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields,
					qFilter.toArray(), null);
			try {
				Set<Long> recordIds = new HashSet<>(16);
				for (Row r : recordDS) {
					recordIds.add(r.getLong("id"));
				}
				if (recordIds.isEmpty()) {
					return auditCalBizBill;
				}
				// 单据级
				QFilter filter = new QFilter("id", QCP.in, recordIds);
				DeleteServiceHelper.delete(entity, filter.toArray());

				// 单据级成组
				filter = new QFilter("bizgrouprecordid", QCP.in, recordIds);
				DeleteServiceHelper.delete("cal_account_grouprecord", filter.toArray());
			}finally {
                if (recordDS != null) {
                    recordDS.close(); 
                }
            }
		} else {
			// The incoming qFilter is replaced here. The 1 != 1 default matches nothing, so with
			// neither bill numbers nor a date both queries return no rows.
			qFilter = QFilter.of("1 != 1");
            if (!billnoSet.isEmpty()) {
                qFilter = new QFilter("bizbillno", QCP.in, billnoSet);
            } else if (startdate != null) {
                qFilter = new QFilter("bookdate", ">=", startdate);
            }

			DynamicObjectCollection inCalBills = QueryServiceHelper.query("cal_incalbill", "id,billstatus,bizbillid",
					qFilter.toArray(),null);
			DynamicObjectCollection outCalBills = QueryServiceHelper.query("cal_outcalbill", "id,billstatus,bizbillid",
					qFilter.toArray(),null);
			Set<Long> calBillIds = new HashSet<>(16);
			// Outbound bills are appended to the inbound collection so one loop covers both. Every
			// id goes into calBillIds for deletion, but only status C ids are returned.
			inCalBills.addAll(outCalBills);
			for (DynamicObject inCalBill : inCalBills) {
				Long id = inCalBill.getLong("id");
				String status = inCalBill.getString("billstatus");
				calBillIds.add(id);
				if ("C".equals(status)) {
					auditCalBizBill.add(id);
				}
			}
			if(calBillIds.isEmpty()) {
				return auditCalBizBill;
			}
			// 更新业务组成本域-减少
			CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
			// Cost domain groups are reduced for all matched bills before their group records and
			// account group records are deleted.
			costDomainGroupHelper.deleteAndUpdateCostDomainGroup(calBillIds);

			// 根据单据删除成组记录
			DeleteServiceHelper.delete("cal_groupbillrecord", new QFilter("entryentity.billid", QCP.in, calBillIds).toArray());
			// 单据级成组
			DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("entryentity.calbillid", QCP.in, calBillIds).toArray());
		}
		return auditCalBizBill;
	}

	/**
	 * 根据业务单据id，获取成本记录id
	 * @param allBizBillIds 所有创建成组关系的业务单据id
	 * @return set
	 */
	private Set<Long> getCostRecIds(Set<Long> allBizBillIds) {
		// Each cost record whose bizbillid is in the set contributes its id, and duplicate ids
		// collapse in the set. The caller only passes a non-empty set.
		QFilter bizFilter = new QFilter("bizbillid", QCP.in, allBizBillIds);

		Set<Long> costRecIds = new HashSet<>(16);
		DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id", bizFilter.toArray(), null);
		try {
			for (Row row : costRecDs) {
				costRecIds.add(row.getLong("id"));
			}
		} finally {
			if (costRecDs != null) {
				costRecDs.close();
			}
		}
		return costRecIds;
	}
}
