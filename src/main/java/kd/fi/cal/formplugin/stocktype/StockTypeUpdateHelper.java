/*
 * Turns a set of filters into background jobs that re-fetch stock types, with one job per cost
 * account and period range. construactTaskParams first calls initParam, which reads enabled cost
 * accounts and their periods and fills paramsList through addTaskContainsPre or
 * addTaskNotContainsPre and addParams. It then caches material calculation data in the app cache
 * under keys built from pageOpTime, and gives each parameter map a readable batch label.
 * dispatchBatchTask sends each map as a realtime job running StockTypeUpdateTask. paramsList,
 * batchstrs and enableCalorgIds are instance state that grows with each build, so a helper is
 * meant to build once and dispatch once.
 */
package kd.fi.cal.formplugin.stocktype;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class StockTypeUpdateHelper {

    /**
     * Shared application cache for "cal". cacheAllMaterialCalInfo stores dataset cache ids here,
     * and the dispatched jobs can find them through the pageOpTime passed in each parameter map.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Key infix for material data. pageOpTime + MATCALINFO holds public materials, and pageOpTime
     * + MATCALINFO + orgId holds that organization's private materials.
     */
    public final static String MATCALINFO = "#matcalinfo#";

    /**
     * 操作时间做缓存KEY
     */
    private String pageOpTime;
    /**
     * 核算组织
     */
    private Set<Object> calorgIds = null;
    /**
     * Gets one entry per row read in initParam, so an organization with several rows appears more
     * than once. Its order decides which split dataset is cached under which organization key.
     */
    private List<Long> enableCalorgIds = new ArrayList<>(4);
    /**
     * 物料
     */
    private Set<Object> materialIds = null;
    /**
     * 重算核算要素
     */
    private Set<Object> entityIds = null;
    /**
     * 重算包含预估
     */
    private boolean containspre = false;
    /**
     * 重算包含日结
     */
    private boolean containsinit = false;

    /**
     * One map per job to dispatch, in the order the period loops create them.
     */
    private List<Map<String,Object>> paramsList = new ArrayList<>(4);
    /**
     * Batch labels, kept parallel to paramsList and in the same order.
     */
    private List<String> batchstrs = new ArrayList<>(4);

    /**
     * A null calorgIds means all organizations. A null or empty materialIds means all materials.
     * entityIds is only passed through to the jobs.
     */
    public StockTypeUpdateHelper(Set<Object> calorgIds, Set<Object> materialIds, Set<Object> entityIds,
                                 boolean containspre, boolean containsinit, String pageOpTime){
        this.calorgIds = calorgIds;
        this.materialIds = materialIds;
        this.entityIds = entityIds;
        this.containspre = containspre;
        this.containsinit = containsinit;
        this.pageOpTime = pageOpTime;
    }

    /**
     * Must run before getBatchstrs returns anything useful. It needs initParam to finish first,
     * because cacheAllMaterialCalInfo loops over the organizations that initParam collects.
     */
    public void construactTaskParams(){
        initParam();
        // When no enabled cost account is found, no parameters exist, so no material data is
        // cached and no labels are built.
        if (enableCalorgIds==null || enableCalorgIds.isEmpty()){
            return;
        }
        //缓存物料核算信息：公共物料（控制策略5）一份，各核算组织的私有物料（控制策略7）各一份
        //没有设置物料时取全部物料；设置物料时只取所选物料
        cacheAllMaterialCalInfo();
        // The label shows position and total. For example, the second of five maps for cost
        // account CA01 with periodEq Y03 and ten materials gives
        // "[CA01]-[2/5]-[Y03]-[begin~end]-[10]". Missing dates print as "null", and a null
        // material set prints as 0.
        int size = paramsList.size();
        int i=0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> map : paramsList) {
            i++;
        	Set<Object> materialIds = (Set<Object>)map.get("material");
            // addParams stores dates as millisecond strings, so they are parsed back to long
            // before formatting.
            String begindate = (String)map.get("begindate");
            String enddate = (String)map.get("enddate");
        	String _batchstr = String.format("[%s]-[%s/%s]-[%s]-[%s~%s]-[%s]",
                    map.get("costAccountNum"), i, size, map.get("periodEq"), begindate==null?null:sdf.format(Long.parseLong(begindate)),
                    enddate==null?null:sdf.format(Long.parseLong(enddate)), materialIds==null?0:materialIds.size());
            batchstrs.add(_batchstr);
            map.put("BATCHSTR", _batchstr);
        }
    }

    /**
     * Builds one ORM input for audited public materials (control strategy 5) and one input per
     * entry of enableCalorgIds for materials private to that organization (strategy 7, created by
     * it). Each input is narrowed to the chosen material masters when some are set. The inputs are
     * joined into one dataset, split back by the same filter texts, and each part is cached.
     * splitFilters and inputs must keep the order public first, then organizations in
     * enableCalorgIds order.
     */
    private void cacheAllMaterialCalInfo(){
        List<String> splitFilters = new ArrayList<>(4);
        List<Input> inputs = new ArrayList<>(4);
        QFilter filter = new QFilter("status", "=", "C");
        // Built every time, but only added to the inputs when materials were chosen.
        QFilter materialFilter = new QFilter("masterid", "in", materialIds);
        QFilter publicFilter = new QFilter("ctrlstrategy", "=", "5");
        splitFilters.add(publicFilter.toString());
        if (materialIds == null || materialIds.isEmpty()){
            inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                    "createorg,masterid,ctrlstrategy,group",
                    new QFilter[]{filter, publicFilter}));
        }else {
            inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                    "createorg,masterid,ctrlstrategy,group",
                    new QFilter[]{filter, publicFilter, materialFilter}));
        }
        for (Object calorgId : enableCalorgIds) {
            QFilter privateFilter = new QFilter("ctrlstrategy", "=", "7");
            privateFilter.and("createorg", "=", calorgId);
            splitFilters.add(privateFilter.toString());
            if (materialIds == null || materialIds.isEmpty()){
                inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                        "createorg,masterid,ctrlstrategy,group",
                        new QFilter[]{filter, privateFilter}));
            }else {
                inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                        "createorg,masterid,ctrlstrategy,group",
                        new QFilter[]{filter, privateFilter, materialFilter}));
            }
        }
        DataSet allDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[]{}));
        // Gives one dataset per filter text, in list order: index 0 is public, and index i belongs
        // to enableCalorgIds.get(i - 1).
        DataSet[] dataSets = allDataSet.splitByFilter(splitFilters.toArray(new String[0]), false);
        CacheHint cacheHint = new CacheHint();
        // The cached datasets expire after the number of seconds in the calculation database
        // parameter.
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT), TimeUnit.SECONDS);

        for (int i=0;i < dataSets.length;i++) {
            DataSet dataSet = dataSets[i];
            CachedDataSet cache = dataSet.cache(cacheHint);
            String cacheId = cache.getCacheId();
            if (i == 0) {
                //公共物料：公共key+公共物料
                CACHE.put(pageOpTime + MATCALINFO, cacheId);
            } else {
                // For example, with enableCalorgIds [A, B], dataSets[2] is stored under pageOpTime
                // + "#matcalinfo#" + B.
                Object orgId = enableCalorgIds.get(i - 1);
                //分配对应的key
                CACHE.put(pageOpTime + MATCALINFO + orgId, cacheId);
            }
        }
    }

    /**
     * 查询已启用的成本账簿，收集期间信息并生成任务参数
     */
    private void initParam(){
        // Only entries whose cost account is enabled are read. With no organization filter, every
        // organization is included.
        QFilter capFilter =  new QFilter("entry.costaccount.enable", "=", "1");
        if (calorgIds != null) {
            capFilter.and("org","in",calorgIds);
        }
        Set<Long> allPeriodTypeIds  = new HashSet<>(4);
        Map<Long,Long> costAccount2PeriodTypeMap = new HashMap<>(4);
        Map<Long,Long> costAccount2OrgMap = new HashMap<>(4);
        Map<Long,String> costAccount2NumMap = new HashMap<>(4);
        Map<Long,Long> costAccount2CurPeriodMap = new HashMap<>(4);
        Map<Long,Long> costAccount2EnablePeriodMap = new HashMap<>(4);
        // minDate becomes the earliest start-period begin date. maxDate starts at now and is
        // pushed out to the latest current-period end date, so the period query covers everything
        // from the earliest start up to the latest current period.
        Date minDate = null;
        Date maxDate = TimeServiceHelper.now();
        //构建参数
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_sysctrlentity",
                "org,entry.costaccount,entry.costaccount.number,entry.calpolicy.periodtype,"
                        + "entry.startperiod.periodyear,entry.startperiod.periodnumber,entry.currentperiod.periodyear,entry.currentperiod.periodnumber,"
                        + "entry.startperiod,entry.currentperiod,"
                        + "entry.startperiod.begindate,entry.currentperiod.enddate,entry.isenabled",
                capFilter.toArray(),null)) {
            // All per-account maps are keyed by cost account id. If two rows share a cost account,
            // the later row's values replace the earlier ones.
            for (Row row : ds) {
                Long calorgId = row.getLong("org");
                Long costaccoutId = row.getLong("entry.costaccount");
                String costAccountNum = row.getString("entry.costaccount.number");
                Long periodtypeId = row.getLong("entry.calpolicy.periodtype");
                Long startperiod = row.getLong("entry.startperiod");
                Long currentperiod = row.getLong("entry.currentperiod");

                Date startBookdate = row.getDate("entry.startperiod.begindate");
                Date endBookdate = row.getDate("entry.currentperiod.enddate");

                if (startBookdate!=null && (minDate==null || startBookdate.before(minDate))){
                    minDate = startBookdate;
                }
                if (endBookdate!=null && endBookdate.after(maxDate)){
                    maxDate = endBookdate;
                }
                allPeriodTypeIds.add(periodtypeId);
                enableCalorgIds.add(calorgId);

                costAccount2OrgMap.put(costaccoutId,calorgId);
                costAccount2NumMap.put(costaccoutId,costAccountNum);
                costAccount2PeriodTypeMap.put(costaccoutId,periodtypeId);
                costAccount2CurPeriodMap.put(costaccoutId, currentperiod);
                costAccount2EnablePeriodMap.put(costaccoutId, startperiod);
            }
        }

        // Loads periods once for all period types, grouped by type and sorted by id.
        Map<Long,List<DynamicObject>> periodtype2PeriodMap = getPeriodData( minDate, maxDate, allPeriodTypeIds);
        for (Map.Entry<Long, String> entry : costAccount2NumMap.entrySet()) {
            Long costAccountId = entry.getKey();
            String costAccountNum = entry.getValue();
            Long periodType = costAccount2PeriodTypeMap.get(costAccountId);
            List<DynamicObject> periodList = periodtype2PeriodMap.get(periodType);
            Long enablePeriod = costAccount2EnablePeriodMap.get(costAccountId);
            Long curPeriod = costAccount2CurPeriodMap.get(costAccountId);
            Long calorg = costAccount2OrgMap.get(costAccountId);

            // containspre picks the generator. Only the generator without estimates reads
            // containsinit and the current period.
            if (containspre){
                addTaskContainsPre(enablePeriod,costAccountId,costAccountNum,periodList,calorg);
            }else {
                addTaskNotContainsPre(enablePeriod,curPeriod,costAccountId,costAccountNum,periodList,calorg);
            }
        }
    }

    /**
     * 不包含预估的参数生成，从enablePeriod到当前期间
     */
    private void addTaskNotContainsPre(Long enablePeriod, Long curPeriod, Long costAccountId,
                                       String costAccountNum, List<DynamicObject> periodList, Long calorg){
        Date now = TimeServiceHelper.now();
        // The id comparisons and the early break assume that period ids rise with time, which is
        // why getPeriodData sorts by id.
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            //核算体系启用之前的期间不处理
            if (periodId.compareTo(enablePeriod) < 0) {
                continue;
            }
            //只取到当前期间
            if (begindate.after(now)){
                // Later periods in id order begin later still, so the loop stops at the first one
                // that starts after now.
                break;
            }
            // Encodes the period as year*100+number, so period 3 of year Y gives Y03.
            Integer periodnum = year*100 + number;
            // When day-end data is included, the start period produces two maps: one with no begin
            // date that ends at the period's begin date (all data before the start), and one for
            // the period itself. Neither map sets periodEq.
            if (containsinit && periodId.equals(enablePeriod)) {
                //启用期间：先生成启用日之前的参数，再生成本期参数
                addParams(costAccountId, costAccountNum, null, null, null, begindate, curPeriod, calorg, null,null);
                addParams(costAccountId, costAccountNum, null, null, begindate, enddate, curPeriod, calorg, periodId,null);
                continue;
            }
            //当前期间之前的期间
            if (containsinit && periodId.compareTo(curPeriod) < 0){
                addParams(costAccountId, costAccountNum, null, null, begindate, enddate, curPeriod, calorg, periodId,null);
                continue;
            }
            //本期参数
            addParams(costAccountId, costAccountNum, periodnum, null, begindate, enddate, curPeriod, calorg, periodId,null);
            //期间包含当前时间时，再生成本期期末之后的参数
            if (enddate.after(now) && begindate.before(now)){
                addParams(costAccountId, costAccountNum, null, periodnum, enddate, null, null, calorg, null,periodId);
            }

        }
    }

    /**
     * 包含预估的参数生成，从enablePeriod到当前期间
     */
    private void addTaskContainsPre(Long enablePeriod, Long costAccountId,
                       String costAccountNum, List<DynamicObject> periodList, Long calorg){
        // Unlike the generator without estimates, this one ignores containsinit and the current
        // period: every period from the start period up to the one holding now gets a periodEq
        // map.
        Date now = TimeServiceHelper.now();
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            //核算体系启用之前的期间不处理
            if (periodId.compareTo(enablePeriod) < 0) {
                continue;
            }
            //只取到当前期间
            if (begindate.after(now)){
                break;
            }
            Integer periodnum = year*100 + number;
            //启用期间：先生成启用日之前的参数
            if (periodId.equals(enablePeriod)){
                addParams(costAccountId, costAccountNum,0, null, null,
                        begindate, null, calorg, null, null);
            }
            //本期参数
            addParams(costAccountId, costAccountNum,periodnum, null, begindate,
                    enddate, null, calorg, periodId, null);
            //期间包含当前时间时，再生成本期期末之后的参数
            if (enddate.after(now) && begindate.before(now)){
                addParams(costAccountId, costAccountNum,null, periodnum, enddate, null, null, calorg, null, periodId);
            }
        }
    }

    /**
     * Each call appends one job parameter map. Dates become millisecond strings and ids become
     * strings, while null values stay null. The material and element sets are the helper's own set
     * references, so every map refers to the same sets.
     */
    private void addParams(Long costAccountId, String costAccountNum, Integer periodEq, Integer periodLa,
                           Date begindate, Date enddate, Long curPeriod, Long calorg, Long periodIdEq, Long periodIdLa){
        Map<String,Object> map = new HashMap<>(4);
        map.put("calorg", calorg);
        map.put("costAccountId", costAccountId);
        map.put("costAccountNum", costAccountNum);
        map.put("periodEq", periodEq);
        map.put("periodLa", periodLa);
        //日期以毫秒字符串传递
        map.put("begindate", begindate == null ? null: begindate.getTime()+"");
        map.put("enddate", enddate == null ? null: enddate.getTime()+"");
        map.put("curPeriod", curPeriod == null ? null: curPeriod.toString());
        map.put("periodIdEq", periodIdEq == null ? null: periodIdEq.toString());
        map.put("periodIdLa", periodIdLa == null ? null: periodIdLa.toString());
        map.put("material", materialIds);
        map.put("entityIds", entityIds);
        map.put("pageOpTime", pageOpTime);
        paramsList.add(map);
    }

    /**
     * 取多个期间类型的期间，按期间类型分组
     */
    private Map<Long,List<DynamicObject>> getPeriodData(Date minDate, Date maxDate, Set<Long> allPeriodTypeIds) {
        // Selects non-adjusting periods of the needed types whose begin date lies between minDate
        // and maxDate, both inclusive.
        QFilter f = new QFilter("begindate", ">=", minDate);
        QFilter g = new QFilter("begindate", "<=", maxDate);
        QFilter t = new QFilter("periodtype", "in", allPeriodTypeIds);
        QFilter q = new QFilter("isadjustperiod", "=", '0');
        //期间按id排序
        DynamicObjectCollection periods  = QueryServiceHelper.query("bd_period",
                "id,name,number,periodtype,begindate,enddate,periodyear,periodnumber",
                new QFilter[]{f,g,t,q}, "id asc");

        Map<Long,List<DynamicObject>> resultMap = new HashMap<>(4);
        for (DynamicObject period : periods) {
            Long periodtype = period.getLong("periodtype");
            // Each list keeps the id-ascending order of the query, which the period loops depend
            // on.
            List<DynamicObject> periodList = resultMap.computeIfAbsent(periodtype, k -> new ArrayList<>(4));
            periodList.add(period);
        }
        return resultMap;
    }


    /**
     * Returns the live list. It stays empty until construactTaskParams has run.
     */
    public List<String> getBatchstrs() {
        return batchstrs;
    }

    /**
     * Builds the parameters only if no labels exist yet. The scheduled task relies on this, while
     * the form plugin builds first so it can cache the labels. An empty parameter list dispatches
     * nothing.
     */
    public void dispatchBatchTask(){
        if (batchstrs.isEmpty()){
            construactTaskParams();
        }
        for (Map<String,Object> map : paramsList) {
        	// Each job is named "<localized title>-<batch label>", gets its parameter map, runs
        	// StockTypeUpdateTask in the "cal" app, and uses the caller's language.
        	JobInfo job = new JobInfo();
        	String content = String.format(ResManager.loadKDString("存货类别重取","StockTypeUpdateHelper_0",
                    "fi-cal-formplugin", new Object[0]));
        	String opName = content;
        	String batchStr = (String)map.get("BATCHSTR");
        	job.setName(opName + "-" + batchStr);
        	job.setJobType(JobType.REALTIME);
        	job.setParams(map);
        	job.setAppId("cal");
        	job.setTaskClassname("kd.fi.cal.formplugin.stocktype.StockTypeUpdateTask");
        	job.setRunByLang(Lang.get());
        	JobClient.dispatch(job);
        }
    }
}
