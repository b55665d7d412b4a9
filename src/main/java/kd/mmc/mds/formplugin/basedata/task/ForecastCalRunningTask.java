/*
 * Runs a scheduled forecast calculation for one forecast calculation plan and records the outcome
 * on a calculation scheme record. execute loads both records, then takes one of two paths chosen
 * by a system setting: calculatingByAlgoX hands the work to CalculateDataSetHandler, while
 * calculating sends batches of materials through ForecastCalRunTask itself. Both paths first call
 * validateData. It checks the plan and its versions, fills the shared materialsSet and logs list,
 * and fills a params map with the target version, source, source weights and source record ids
 * that later steps read. Both paths then sync the target version to a new plan, release the plan
 * lock and save timings, and execute writes the final status.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.impl.ExecuteForecastCalLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * Per-run state lives in instance fields. materialsSet and logs are filled during validation and
 * never cleared by this class, so they accumulate over every call made on the same instance.
 */
public class ForecastCalRunningTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ForecastCalRunningTask.class);
    /**
     * Route used for the forecast detail table: the delete in getMdsDataPre and the queries in
     * validateVrds and getdateNodeColumn.
     */
    private static final DBRoute pur = new DBRoute("pur");
    /**
     * Material ids gathered while validating sources, through validateDeliveryQuerySet and
     * validateMaterials. startCalculate splits this set into batches, and both calculation paths
     * report its size in a step log.
     */
    private final Set<String> materialsSet = new HashSet<>(256);
    /**
     * Plan field that receives the readable reason a check or step failed.
     */
    private static final String CO_RUNNINGLOG = "runninglog";
    /**
     * Names of source versions that have no mds_data record. validateVrds caps it at 20 entries,
     * and the calculation paths write it to the plan's running log as a warning that does not stop
     * the run.
     */
    private final List<String> logs = new ArrayList<>(16);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // params must carry "calplanid" and "schemeid", and getStatus later reads "repeat". If
        // either record cannot be loaded, the task only logs and returns without changing any
        // status.
        Object calplanid = params.get("calplanid");
        DynamicObject forecastcalplan = BusinessDataServiceHelper.loadSingle(calplanid, "mds_forecastcalplan");
        if(forecastcalplan == null) {
            log.info("ForecastCalRunningTask: forecastcalplan is null");
            return;
        }

        Object schemeid = params.get("schemeid");
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if(forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return;
        }

        try {
            // The setting defaults to "true" when absent, so the CalculateDataSetHandler path runs
            // unless the setting holds some other value. Both branches set the same statuses: on
            // success the bill status comes from the repeat flag and the calc status is finished;
            // on failure the scheme returns to plan status with an error calc status.
            if("true".equals(
                    MDSUtils.getMdsSysConfig("forecastlocalmodel", "true"))) {
                boolean result = calculatingByAlgoX(forecastcalplan, schemeid);
                if(result) {
                    forecastcal.set("status", getStatus(params));
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.FINISH.getCode());
                } else {
                    forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
                }
            } else {
                boolean result = calculating(forecastcalplan, schemeid);
                if(result) {
                    forecastcal.set("status", getStatus(params));
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.FINISH.getCode());
                } else {
                    forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
                }
            }
            // The calculation methods have already saved timings on their own freshly loaded copy
            // of the scheme; this saves the copy loaded here, which carries the status fields.
            SaveServiceHelper.update(forecastcal);
        } catch (Exception e) {
            log.error("ForecastCalRunningTask:error....", e);
            // Only exceptions thrown out of the calculation reach this point. The trace lines are
            // joined with CRLF and stored as a single run-log entry.
            StackTraceElement[] errorSTArray = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            for(StackTraceElement errorST : errorSTArray){
                if(errorST != null) {
                    sb.append(errorST).append("\r\n");
                }
                
            }
            DynamicObjectCollection clist = forecastcal.getDynamicObjectCollection("execlogeentry");
            ORM create = ORM.create();
            DynamicObject entryLogInfo = create.newDynamicObject("mds_forecastcal.execlogeentry");
            // Both sequence fields of the entry are set to 1 whatever entries the collection
            // already holds.
            entryLogInfo.set("seq", String.valueOf(1));
            entryLogInfo.set("entrystepseq", String.valueOf(1));
            // A trace of 255 characters or more is cut to its first 200 characters; a shorter
            // trace is stored whole. For example, a 1,000-character trace keeps characters 0 to
            // 199.
            if (sb.toString().length() >= 255) {
                entryLogInfo.set("entrydetailmsg", sb.toString().substring(0,200));
            } else {
                entryLogInfo.set("entrydetailmsg", sb.toString());
            }
            clist.add(entryLogInfo);
            // Whichever step threw, the scheme ends in plan status with an error calc status.
            forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
            forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
            SaveServiceHelper.update(forecastcal);
        }
    }

    /**
     * mds_data单据处理
     * @param dynamicObject
     */
    private void getMdsDataPredversion(DynamicObject dynamicObject) {
        // Makes sure the target version has an mds_data record, looked up by the version's primary
        // key. When none exists it creates one in status "A", copying org, creator and modifier
        // from the plan; an existing record is left unchanged. Only the algoX path calls this,
        // after validation has passed, so predversion is non-null there.
        DynamicObject predversion = (DynamicObject)dynamicObject.get("predversion");
        QFilter filter = new QFilter("fcvrnnum", "=",predversion.getPkValue());
        String sql = "fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts ,billstatus, enablestatus, modifytime, modifier";
        DynamicObject mdsDataPre = BusinessDataServiceHelper.loadSingle("mds_data",sql,new QFilter[]{filter});
        if(mdsDataPre == null){
            DynamicObject pred = BusinessDataServiceHelper.newDynamicObject("mds_data");
            pred.set("fcvrnnum", predversion);
            pred.set("billstatus", "A");
            pred.set("billno", predversion.get("number"));
            pred.set("enablestatus", "A");
            pred.set("org",dynamicObject.get("org"));
            pred.set("creator", dynamicObject.get("creator"));
            pred.set("createtime", new Date());
            pred.set("modifier", dynamicObject.get("modifier"));
            pred.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{pred});
        }
    }

    /**
     * Hands the calculation to CalculateDataSetHandler with the plan's primary key and its
     * changeway instead of batching materials locally, and makes no date-column check. Returns
     * false when validation fails and true when every step completes. Exceptions are written to
     * the plan and scheme and then rethrown.
     */
    private boolean calculatingByAlgoX(DynamicObject forecastcalplan, Object schemeid){
        if(forecastcalplan == null) {
            return false;
        }
        log.info("ForecastCalRunningTask: calculating start...");
        // Loads a second copy of the scheme, so timings and step logs are recorded on it apart
        // from the copy held in execute.
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if(forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return false;
        }
        ORM orm = ORM.create();
        // The recorder writes numbered step entries onto the scheme. index rises by one per step,
        // so a successful run logs steps 1 to 4.
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(orm,forecastcal);
        recorder.initMDSRunLog();
        Integer index = 0;
        long startTime = System.currentTimeMillis();
        // startdate and enddate hold epoch milliseconds. summin holds the elapsed seconds as a
        // float; for example, 90,500 ms gives 90.5.
        forecastcal.set("startdate", startTime);
        Map<String, Object> params = new HashMap<>();
        long currentTime = System.currentTimeMillis();
        boolean result = true;
        try {
            // validateData fills params and materialsSet. A false result means the reason is
            // already in the plan's running log, so only a failed step entry is added here.
            result = validateData(forecastcalplan, params);
            if(!result){
                recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, result);
                return false;
            }
            // Versions without mds_data produce only a warning listing up to 20 names; the run
            // continues.
            if(!logs.isEmpty()){
                forecastcalplan.set("runninglog",String.format(ResManager.loadKDString("%s：版本数据为空。", "ForecastCalRunningTask_37", "mmc-mds-formplugin", new Object[0]), logs.toString()));
            }
            recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
            recorder.createStepLog(++index, String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。", "ForecastCalRunningTask_24", "mmc-mds-formplugin", new Object[0]), materialsSet.size()), currentTime, forecastcalplan, true);
            // Runs before the calculation, so the target version has an mds_data record ready to
            // receive the results.
            getMdsDataPredversion(forecastcalplan);
            currentTime = System.currentTimeMillis();
            log.info("ForecastCalRunningAlgoXTask:计算开始：" + currentTime);
            String changeWay = forecastcalplan.getString("changeway");
            CalculateDataSetHandler.calculate(forecastcalplan.getPkValue(),"mds_forecastcalplan",changeWay, false);
            recorder.createStepLog(++index, ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
            currentTime = System.currentTimeMillis();
            log.info(String.format("ForecastCalRunningTask->sycnData同步开始时间：%s", currentTime));
            // Syncing happens only after the calculation step has returned normally, because any
            // exception jumps to the catch block.
            sycnDataToNewPlan(forecastcalplan);
            log.info(String.format("ForecastCalRunningTask->sycnData同步结束时间：%s", System.currentTimeMillis()));
            recorder.createStepLog(++index, ResManager.loadKDString("调用接口同步数据到新单据。", "ForecastCalRunningTask_4", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
        } catch (Exception e) {
            log.error("ForecastCalRunningTask:calculateException....", e);
            // An exception message of 255 characters or more is cut to 200 characters before it is
            // stored on the plan; a null message is stored as null.
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                forecastcalplan.set("runninglog", e.getMessage().substring(0, 200));
            } else {
                forecastcalplan.set("runninglog", e.getMessage());
            }
            result = false;
            recorder.createStepLog(++index, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "ForecastCalRunningTask_5", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, result);
            // Rethrown so that execute records the stack trace and the error status. The finally
            // block still releases the plan's modify lock and saves timings before execute sees
            // the exception.
            throw e;
        } finally {
            // Runs on every exit, including the early return after failed validation, so the plan
            // lock is always released.
            ForecastCalUtil.releaseLock("mds_forecastcalplan", "modify", String.valueOf(forecastcalplan.getPkValue()));
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - startTime) / 1000f;
            forecastcal.set("enddate", endtime);
            forecastcal.set("summin", seconds);
            SaveServiceHelper.update(forecastcal);
        }
        log.info("ForecastCalRunningTask: calculating end...");
        return result;
    }

    /**
     * Local calculation path. It validates, runs startCalculate over batches of materials, rejects
     * a target with more than 150 distinct date columns, then syncs. Returns false when validation
     * or calculation fails and true otherwise; exceptions are logged and rethrown as in
     * calculatingByAlgoX.
     */
    private boolean calculating(DynamicObject forecastcalplan, Object schemeid) {
        if(forecastcalplan == null) {
            return false;
        }
        log.info("ForecastCalRunningTask: calculating start...");
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if(forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return false;
        }
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(orm,forecastcal);
        recorder.initMDSRunLog();
        Integer index = 0;
		long startTime = System.currentTimeMillis();
		forecastcal.set("startdate", startTime);
        Map<String, Object> params = new HashMap<>();
        long currentTime = System.currentTimeMillis();
        try {
            boolean validateResult = validateData(forecastcalplan, params);
            if(!validateResult){
                recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, false);
                return false;
            }
            if(!logs.isEmpty()){
                forecastcalplan.set("runninglog",String.format(ResManager.loadKDString("%s：版本数据为空。", "ForecastCalRunningTask_37", "mmc-mds-formplugin", new Object[0]), logs.toString()));
            }
            recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
            recorder.createStepLog(++index, String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。", "ForecastCalRunningTask_24", "mmc-mds-formplugin", new Object[0]), materialsSet.size()), currentTime, forecastcalplan, true);
            currentTime = System.currentTimeMillis();
            // startCalculate relies on the params that validateData filled, and it adds "preData",
            // which getdateNodeColumn reads next.
            boolean result = startCalculate(forecastcalplan, params);
            if (!result) {
                recorder.createStepLog(++index, ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, false);
                return false;
            }
            // Counts the distinct date nodes in the target detail rows after the calculation has
            // written them. A count of 151 or more throws a business exception, which the catch
            // below handles like any other error.
            int columnSize = getdateNodeColumn(params);
            if(columnSize > 150){
                throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。", "ForecastCalRunningTask_6", "mmc-mds-formplugin", new Object[0]));
            }
            recorder.createStepLog(++index, ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
            currentTime = System.currentTimeMillis();
            log.info(String.format("ForecastCalRunningTask->sycnData start：%s", currentTime));
            sycnDataToNewPlan(forecastcalplan);
            log.info(String.format("ForecastCalRunningTask->sycnData end：%s", System.currentTimeMillis()));
            recorder.createStepLog(++index, ResManager.loadKDString("调用接口同步数据到新单据。", "ForecastCalRunningTask_4", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);

        } catch (Exception e) {
            log.error("ForecastCalRunningTask:calculateException....", e);
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                forecastcalplan.set("runninglog", e.getMessage().substring(0, 200));
            } else {
                forecastcalplan.set("runninglog", e.getMessage());
            }
            recorder.createStepLog(++index, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "ForecastCalRunningTask_5", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, false);
            throw e;
        }
        finally {
            ForecastCalUtil.releaseLock("mds_forecastcalplan", "modify", String.valueOf(forecastcalplan.getPkValue()));
            Long endtime = System.currentTimeMillis();
			float seconds = (endtime - startTime) / 1000f;
			forecastcal.set("enddate", endtime);
			forecastcal.set("summin", seconds);
            SaveServiceHelper.update(forecastcal);
        }
        log.info("ForecastCalRunningTask: calculating end...");
        return true;
    }

    /**
     * Resolves the target mds_data record, then feeds materialsSet to ForecastCalRunTask in
     * batches of 200, calling each batch synchronously in turn. With 450 materials, two batches of
     * 200 run inside the loop and the remaining 50 run after it. A batch exception stops further
     * batches, writes the message to the plan and returns false. On success the plan is saved, and
     * the target record is set to status "A" with the current modifier and time.
     */
    private boolean startCalculate(final DynamicObject dynamicObject, final Map<String, Object> params) {
        if(dynamicObject == null) {
            return false;
        }
        DynamicObject predversion = (DynamicObject)dynamicObject.get("predversion");
        if(predversion == null){
            dynamicObject.set(CO_RUNNINGLOG, ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin", new Object[0]));
            return false;
        }


        // When changeway is "0", getMdsDataPre deletes the existing target detail rows before any
        // batch runs.
        DynamicObject mdsDataPre = getMdsDataPre(dynamicObject, predversion);
        params.put("preData", mdsDataPre);
        int batchSize = 200;
        List<String> subList = new ArrayList<>(batchSize);
        int i = 0;
        try {
            if (materialsSet != null) {
                for(String materialId : materialsSet) {
                    subList.add(materialId);
                    i++;
                    if (i % batchSize == 0) {
                        // Passes a copy because subList is cleared right after the call.
                        ForecastCalRunTask forecastCalRunTask = new ForecastCalRunTask(new ArrayList<>(subList), params, dynamicObject);
                        forecastCalRunTask.call();
                        subList.clear();
                    }
                }
            }
            // Sends the final partial batch. When the material count is an exact multiple of 200,
            // nothing is left over and no extra call is made.
            if (!subList.isEmpty()) {
                ForecastCalRunTask forecastCalRunTask = new ForecastCalRunTask(new ArrayList<>(subList), params, dynamicObject);
                forecastCalRunTask.call();
            }
        } catch (Exception e) {
            long currentTime = System.currentTimeMillis();
            log.error("ForecastCalRunningTask:多线程.--------error：" + currentTime, e);
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                dynamicObject.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            } else {
                dynamicObject.set(CO_RUNNINGLOG, e.getMessage());
            }
            return false;
        }

        log.info("ForecastCalRunningTask:多线程结束----时间：" + System.currentTimeMillis());

        // Saves the plan, which also carries any running-log message set during validation.
        SaveServiceHelper.update(dynamicObject);
        DynamicObject preData = (DynamicObject)params.get("preData");
        // preData is the record resolved at the start, so it ends in status "A" even when
        // getMdsDataPre has just created it in status "C".
        if(preData != null) {
            preData.set("modifier", dynamicObject.get("modifier"));
            preData.set("modifytime", new Date());
            preData.set("billstatus", "A");
            SaveServiceHelper.update(new DynamicObject[]{preData});
        }
        return true;
    }

    /**
     * Looks up the target mds_data record by version number. If none exists, it creates one in
     * status "C" and returns it. Otherwise, when the plan's changeway is "0", every detail row of
     * that record is deleted inside a new transaction handle before the record is returned. Any
     * other changeway value, including null, keeps the existing rows.
     */
    private DynamicObject getMdsDataPre(DynamicObject dynamicObject, DynamicObject predversion) {
        QFilter filter = new QFilter("fcvrnnum.number", "=", predversion.get("number"));
        String sql = "fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts ,billstatus, enablestatus, modifytime, modifier";
        DynamicObject mdsDataPre = BusinessDataServiceHelper.loadSingle("mds_data", sql, new QFilter[]{filter});
        if(mdsDataPre == null) {
            DynamicObject pred = BusinessDataServiceHelper.newDynamicObject("mds_data");
            pred.set("fcvrnnum", predversion);
            pred.set("billstatus", "C");
            pred.set("billno", predversion.get("number"));
            pred.set("enablestatus", "A");
            pred.set("org", dynamicObject.get("org"));
            pred.set("creator", dynamicObject.get("creator"));
            pred.set("createtime", new Date());
            pred.set("modifier", dynamicObject.get("modifier"));
            pred.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{pred});
            return pred;
        } else {
            String changeWays = dynamicObject.getString("changeway");
            if ("0".equals(changeWays)) {
                try (TXHandle txHandle = TX.requiresNew()) {
                    //目标版本数据删除
                    log.info("ForecastCalRunningTask删除分录start--------：" + System.currentTimeMillis());
                    String deletesql = "delete from t_mds_fcdatadtlent where fid = " + mdsDataPre.getPkValue();
                    DB.execute(pur,deletesql);
                } finally {
                    log.info("ForecastCalRunningTask删除分录end--------：" + System.currentTimeMillis());
                }
            }
        }
        return mdsDataPre;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each writing its reason into the
     * plan's running log. The order is: plan calstatus "0", plan billstatus "A", target version,
     * source object by sourcetype, then the relation lookup. On success params holds "pre",
     * "source", "pkList" and, for mds_corl, "relations". The target version is checked with type
     * "pred", so its detail rows are not scanned, while source versions use type "forecast", which
     * also collects materials.
     */
    private boolean validateData(DynamicObject forecastcalplan, Map<String, Object> params) {
        if(forecastcalplan == null) {
            return false;
        }
        //禁用状态
        String calstatus = forecastcalplan.getString("calstatus");
        if("0".equals(calstatus)){
            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("预测计算方案：%s已禁用。", "ForecastCalRunningTask_25", "mmc-mds-formplugin", new Object[0]),forecastcalplan.getString("billno")));
            return false;
        }
        //单据状态
        String billstatus = forecastcalplan.getString("billstatus");
        if("A".equals(billstatus)) {
            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("预测计算方案：%s尚未提交。", "ForecastCalRunningTask_26", "mmc-mds-formplugin", new Object[0]),forecastcalplan.getString("billno")));
            return false;
        }

        //预测版本
        DynamicObject predversion = (DynamicObject)forecastcalplan.get("predversion");
        if(predversion == null) {
            forecastcalplan.set(CO_RUNNINGLOG,ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin", new Object[0]));
            return false;
        }
        boolean validPred = validateVrds(forecastcalplan, predversion, "pred", false);
        if(!validPred) {
            return false;
        }
        params.put("pre", predversion);

        //来源
        String sourcetype = forecastcalplan.getString("sourcetype");
        DynamicObject forecast = forecastcalplan.getDynamicObject("forecast");
        // For an unknown sourcetype no message is written, but false is still returned.
        if(forecast == null) {
            if("mds_vrds".equals(sourcetype)) {
                forecastcalplan.set(CO_RUNNINGLOG,ResManager.loadKDString("预测为空，请确认。", "ForecastCalRunningTask_11", "mmc-mds-formplugin", new Object[0]));
            } else if("mds_corl".equals(sourcetype)) {
                forecastcalplan.set(CO_RUNNINGLOG,ResManager.loadKDString("预测整合规则定义为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin", new Object[0]));
            } else if ("mds_deliveryqueryset".equals(sourcetype)) {
                forecastcalplan.set(CO_RUNNINGLOG,ResManager.loadKDString("发货查询方案为空，请确认。", "ForecastCalRunningTask_38", "mmc-mds-formplugin", new Object[0]));
            }
            return false;
        }
        boolean validForecast = true;
        // Any other sourcetype skips source validation, because validForecast stays true, and goes
        // straight to getRelations.
        if("mds_vrds".equals(sourcetype)) {
            validForecast = validateVrds(forecastcalplan, forecast, "forecast", true);
        } else if("mds_corl".equals(sourcetype)) {
            validForecast = validateCorl(forecastcalplan, forecast);
        } else if ("mds_deliveryqueryset".equals(sourcetype)) {
            validForecast = validateDeliveryQuerySet(forecastcalplan, forecast);
        }
        if(!validForecast) {
            return false;
        }
        params.put("source", forecast);
        validForecast = getRelations(forecastcalplan, forecast, params, sourcetype);
        if(!validForecast) {
            return false;
        }
        return true;
    }

    /**
     * 验证发货查询方案。
     * @param forecastcalplan
     * @param dynamicObject
     * @return
     */
    private boolean validateDeliveryQuerySet(DynamicObject forecastcalplan, DynamicObject dynamicObject) {
        // Adds every distinct material id returned by the delivery query set to materialsSet. Any
        // failure, including one from the query, is written to the running log and returns false.
        // validateMaterials is not called for this source type, so material status is not checked.
        if (forecastcalplan == null || dynamicObject == null) {
            return false;
        }
        try {
            DeliveryQueryManger deliveryQueryManger =
                DeliveryQueryManger.create(dynamicObject.getPkValue());
            try (DataSet dataSet =
                deliveryQueryManger.queryDeliverySet().groupBy(new String[] {"materiel"}).finish()) {
                for (Row row : dataSet) {
                    materialsSet.add(row.getString("materiel"));
                }
            }
        } catch (Exception ex) {
            forecastcalplan.set(CO_RUNNINGLOG, ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the list of source version numbers: each entry of an mds_corl rule contributes its
     * source version, and any other source contributes its own number. It then loads the mds_data
     * records of those versions and stores their ids as "pkList". getPks returns null when nothing
     * is found, so "pkList" can be null while this method still returns true. An empty number list
     * fails with a message that depends on the source type.
     */
    private boolean getRelations(DynamicObject dynamicObject, DynamicObject forecast, Map<String, Object> params, String sourcetype) {
        // validateData has already put "pre" and "source" into the map before calling, so this
        // guard passes there.
        if(params == null || params.isEmpty()) {
            return false;
        }
        List<String> numberList = new ArrayList<>();
        if("mds_corl".equals(sourcetype)) {
            DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(forecast.getPkValue(), "mds_corl");
            if(corl == null) {
                dynamicObject.set(CO_RUNNINGLOG,ResManager.loadKDString("预测整合规则定义为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
            DynamicObjectCollection entrys = corl.getDynamicObjectCollection("entryentity");
            if(entrys != null && !entrys.isEmpty()) {
                Map<Long, BigDecimal> relations = new HashMap<>(entrys.size());
                for(DynamicObject entry : entrys) {
                    DynamicObject srcvrnnum = (DynamicObject)entry.get("srcvrnnum");
                    if (srcvrnnum != null) {
                        String number = srcvrnnum.getString("number");
                        numberList.add(number);
                        // Weights are stored as fractions keyed by source version primary key.
                        // propt is divided by 100 to 10 decimal places with half-up rounding
                        // (rounding mode 4), so 35 becomes 0.3500000000. Entries without a source
                        // version are skipped.
                        relations.put((Long)srcvrnnum.getPkValue(), entry.getBigDecimal("propt").divide(new BigDecimal("100"),10,4));
                    }
                }

                params.put("relations", relations);
            }
        } else {
            numberList.add(forecast.getString("number"));
        }

        if(!numberList.isEmpty()) {
            // Matching is by version number, so each number selects the mds_data records whose
            // fcvrnnum has that number.
            QFilter qFilter = new QFilter("fcvrnnum.number", "in", numberList);
            DynamicObject[] mdsDatas = BusinessDataServiceHelper.load("mds_data", "id, fcvrnnum", new QFilter[]{qFilter});
            List<String> pkList = getPks(mdsDatas);
            params.put("pkList", pkList);
        } else {
            if("mds_corl".equals(sourcetype)) {
                dynamicObject.set(CO_RUNNINGLOG,ResManager.loadKDString("预测整合规则定义分录数据为空，请检查。", "ForecastCalRunningTask_13", "mmc-mds-formplugin", new Object[0]));
            } else {
                dynamicObject.set(CO_RUNNINGLOG,ResManager.loadKDString("预测数据为空，请检查。", "ForecastCalRunningTask_14", "mmc-mds-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * Rejects a rule that is missing, has enable "0", has a status other than "C" or has no
     * entries. Otherwise each entry's source version must pass validateVrds with type "forecast".
     * Status checking is off for these versions, so a billstatus of "A" on their mds_data does not
     * block them, but their materials are still collected.
     */
    private boolean validateCorl(DynamicObject forecastcalplan, DynamicObject dynamicObject) {
        if(forecastcalplan == null || dynamicObject == null) {
            return false;
        }
        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "mds_corl");
        if(corl == null) {
            forecastcalplan.set(CO_RUNNINGLOG,ResManager.loadKDString("预测整合规则定义为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin", new Object[0]));
            return false;
        } else {
            String enable = corl.getString("enable");
            if("0".equals(enable)) {
                forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("预测整合规则定义：%s已禁用。", "ForecastCalRunningTask_27", "mmc-mds-formplugin", new Object[0]),corl.getString("name")));
                return false;
            } else {
                String status = corl.getString("status");
                if (!"C".equals(status)) {
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("预测整合规则定义：%s尚未提交。", "ForecastCalRunningTask_28", "mmc-mds-formplugin", new Object[0]),corl.getString("name")));
                    return false;
                } else {
                    DynamicObjectCollection entrys = corl.getDynamicObjectCollection("entryentity");
                    if(entrys == null || entrys.isEmpty()) {
                        forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("预测整合规则定义：%s分录数据为空，请检查。", "ForecastCalRunningTask_29", "mmc-mds-formplugin", new Object[0]),corl.getString("name")));
                        return false;
                    } else {
                        for(DynamicObject entry : entrys) {
                            if(!validateVrds(forecastcalplan, entry.getDynamicObject("srcvrnnum"), "forecast", false)) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Reloads the version from cache and rejects it when it is missing, has enable "0", has a
     * status other than "C", or when DateUtil.comp(losedate, now) is false. For type "forecast" it
     * also checks the version's mds_data record and gathers the materials of its detail rows up to
     * the outlook date. It fails if validateMaterials reports any of those materials. A version
     * without mds_data passes and is only noted in logs. A null reference returns false without a
     * message.
     */
    private boolean validateVrds(DynamicObject forecastcalplan, DynamicObject dynamicObject, String type, boolean isValidateStatus) {
        if(dynamicObject == null) {
            return false;
        } else {
            DynamicObject vrds = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "mds_vrds");
            if(vrds == null) {
                forecastcalplan.set(CO_RUNNINGLOG,ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin", new Object[0]));
                return false;
            } else {
                //禁用状态
                String enable = vrds.getString("enable");
                if("0".equals(enable)) {
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("版本：%s已被禁用。", "ForecastCalRunningTask_30", "mmc-mds-formplugin", new Object[0]),vrds.getString("name")));
                    return false;
                }
                //单据状态
                String status = vrds.getString("status");
                if (!"C".equals(status)) {
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("版本：%s还未提交。", "ForecastCalRunningTask_31", "mmc-mds-formplugin", new Object[0]),vrds.getString("name")));
                    return false;
                }
                //失效日期
                Date losedate = vrds.getDate("losedate");
                if (losedate != null && !DateUtil.comp(losedate, new Date())) {
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("版本：%s已失效。", "ForecastCalRunningTask_32", "mmc-mds-formplugin", new Object[0]),vrds.getString("name")));
                    return false;
                }
                //来源预测校验
                if ("forecast".equals(type)) {
                    // The source version's mds_data is found by version primary key, and queryOne
                    // reads a single record.
                    QFilter qfilter = new QFilter("fcvrnnum", "=", vrds.getPkValue());
                    String selectProperties = "id, enablestatus, invaldate, billstatus, fcvrnnum.number";
                    DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", selectProperties,
                        new QFilter[] {qfilter});
                    if (mdsData != null) {
                        Date invaldate = mdsData.getDate("invaldate");
                        // An invaldate for which DateUtil.comp(invaldate, now) is false rejects
                        // the source.
                        if  (invaldate != null &&  !DateUtil.comp(invaldate, new Date())) {
                            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("来源预测计划处理：%s已失效。", "ForecastCalRunningTask_33", "mmc-mds-formplugin", new Object[0]), mdsData.getString("fcvrnnum.number")));
                            return false;
                        }
                        String mdsStatus = mdsData.getString("enablestatus");
                        // enablestatus "B" rejects the source; other values pass this check.
                        if ("B".equals(mdsStatus)) {
                            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("来源预测计划处理：%s已禁用。", "ForecastCalRunningTask_34", "mmc-mds-formplugin", new Object[0]), mdsData.getString("fcvrnnum.number")));
                            return false;
                        }
                        String billstatus = mdsData.getString("billstatus");
                        Boolean statuscheckbox = forecastcalplan.getBoolean("billstatuscheckbox");
                        // The "A" billstatus block applies only when the caller asks for status
                        // checking, which happens for a direct mds_vrds source, and the plan's
                        // billstatuscheckbox is set.
                        if(isValidateStatus && statuscheckbox && "A".equals(billstatus)) {
                            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("来源预测计划处理：%s为待确认状态，请检查。", "ForecastCalRunningTask_35", "mmc-mds-formplugin", new Object[0]), mdsData.getString("fcvrnnum.number")));
                            return false;
                        } else {
                            DataSet dataSet = null;
                            Set<String> materialSet = new HashSet<>(128);
                            try {
                                StringBuilder sb = new StringBuilder();
                                sb.append("select fmaterialid,fdatenode as datenode from t_mds_fcdatadtlent ");
                                sb.append("where fid = ");
                                sb.append(mdsData.getString("id"));
                                dataSet = DB.queryDataSet("fcdatadtlent-01",pur,sb.toString());

                                //日期取交集筛选后的dataset，过滤时间后的fmaterilid
                                int outlookperiod = forecastcalplan.getInt("outlookperiod");
                                Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);
                                Map<String, Object> params = new HashMap<>();
                                params.put("outlookDate", outlookDate);
                                // The filter expression takes outlookDate from the map passed with
                                // it.
                                dataSet = dataSet.filter("datenode <= outlookDate", params);
                                for (Row row : dataSet) {
                                    String materialid = row.getString("fmaterialid");
                                    materialSet.add(materialid);
                                }
                            } finally {
                                if(dataSet != null) {
                                    dataSet.close();
                                }
                            }
                            log.info(String.format("ForecastCalRunningTask-->版本：%1$s，物料数量：%2$s" ,vrds.getString("name"), materialSet.size()));
                            /* 验证物料状态  */
                            List<String> materials = validateMaterials(materialSet);
                            if (materials != null && !materials.isEmpty()) {
                                forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("物料：%s已不存在。", "ForecastCalRunningTask_36", "mmc-mds-formplugin", new Object[0]),materials));
                                return false;
                            }

                        }
                    } else {
                        // mds_data版本非空校验
                        if(logs.size() < 20) {
                            logs.add(vrds.getString("name"));
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * 获取ID，编号集合的物料状态不正常的物料
     * @param idSet id集合
     * @return 物料编码集合
     */
    private List<String> validateMaterials(Set<String> idSet) {
        // Returns null for a null or empty set. Otherwise it returns the numbers of at most five
        // materials whose status is not "C" or whose enable flag is not "1", and stops reading
        // after the fifth. Blank ids are dropped from the IN list, but every id in the input,
        // blank or not, is added to materialsSet after the query.
        if (idSet == null || idSet.isEmpty()) {
            return null;
        }
        DataSet dataSet = null;
        String ids = idSet.stream().filter(p -> !MDSUtils.isEmpty(p)).collect(Collectors.joining(","));
        List<String> materials = new ArrayList<>(16);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select fid, fnumber, fstatus, fenable from t_bd_material ");
            sb.append("where (fstatus <> 'C' or fenable <> '1') ");
            sb.append("and fid in (");
            sb.append(ids);
            sb.append(") ");
            // Queried on the base route, while the forecast tables use pur.
            dataSet = DB.queryDataSet("material-01", DBRoute.base, sb.toString());
            int index = 0;
            for (Row row : dataSet) {
                String number = row.getString("fnumber");
                if(index < 5) {
                    materials.add(number);
                    index++;
                } else {
                    break;
                }
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }
        materialsSet.addAll(idSet);
        return materials;
    }


    /**
     * Returns the number of distinct date nodes in the target record's detail rows, or 0 when
     * params or "preData" is missing. When the target version's cytype is "1", the dates are first
     * mapped through getAllMonday, so dates that map to the same value count once; for example,
     * five dates mapping to one value count as one column.
     */
    private int getdateNodeColumn(Map<String, Object> params) {
        if(params == null) {
            return 0;
        }
        DynamicObject preData = (DynamicObject)params.get("preData");
        if(preData == null) {
            return 0;
        }
        Set<Date> dateNodeSet = new HashSet<>();
        DataSet dataSet = null;
        try {
            String querySql = "select fdatenode from t_mds_fcdatadtlent where fid = ? ";
            dataSet = DB.queryDataSet("queryDateNodeColumn", pur, querySql, new Object[]{preData.getPkValue()});
            for (Row row : dataSet) {
                Date dateNode = row.getDate("fdatenode");
                dateNodeSet.add(dateNode);
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }
        // "pre" is the target version that validateData stored.
        DynamicObject pre = (DynamicObject)params.get("pre");
        if (pre != null) {
            String cytype = pre.getString("cytype");
            if("1".equals(cytype)) {
                dateNodeSet = getAllMonday(dateNodeSet);
            }
        }
        return dateNodeSet.size();
    }

    // 计划计算结果写回新版预测计划
    private void sycnDataToNewPlan(DynamicObject dynamicObject) {

        // 目标版本
        DynamicObject version = (DynamicObject)dynamicObject.get("predversion");
        // 同步新版单据
        DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
        // Creates an mds_syncplanlog record for the target version, stamped with the current user
        // and time. It then asks PlanDataToFcDataTranUtil to transfer that version's data by
        // version number, passing the log's id.
        objlog.set("version", version);
        objlog.set("direction", "B");
        objlog.set("status", "C");
        objlog.set("enable", 1);
        objlog.set("creator", RequestContext.get().getCurrUserId());
        objlog.set("createtime", Calendar.getInstance().getTime());
        SaveServiceHelper.save(new DynamicObject[]{objlog});

        // The transfer takes the log's primary key, which the log has only after the save above.
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), objlog.getPkValue());
    }







    /**
     * Returns the primary keys of the non-null elements as strings, or null for a null or empty
     * array; getRelations then stores null as "pkList".
     */
    private List<String> getPks(DynamicObject[] arr) {
        if(ArrayUtils.isEmpty(arr)) {
            return null;
        }
        List<String> pks = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            if(arr[i] == null) {
                continue;
            }
            pks.add(arr[i].getPkValue().toString());
        }
        return pks;
    }


    /**
     * Maps each date through DateUtil.getTheWeekStart with argument 2 and keeps the distinct
     * results, so the result never has more entries than the input.
     */
    private Set<Date> getAllMonday(Set<Date> dateList) {
        Set<Date> mondaySet = new HashSet<>(100);
        Date monday;
        for(Date date : dateList) {
            monday = DateUtil.getTheWeekStart(date, 2);
            mondaySet.add(monday);
        }
        return mondaySet;
    }

    /**
     * Reads the "repeat" flag from the task params: true gives the plan bill status and false
     * gives the close status. The value is unboxed directly, so it must be present as a Boolean.
     */
    private String getStatus(Map<String, Object> map) {
        boolean repeat = (Boolean)map.get("repeat");
        if(repeat) {
            return ForecastCalUtil.Billstatus.PLAN.getCode();
        } else {
            return ForecastCalUtil.Billstatus.CLOSE.getCode();
        }
    }
}
