/*
 * Runs a scheduled plan calculation for a demand-plan or forecast-plan bill: it validates the
 * source and target versions, resolves the materials involved, computes results for the target
 * version and updates statuses, then passes the target version's data to PlanDataToFcDataTranUtil.
 * execute picks one of two paths by the planlocalmodel system setting: calculatingByAlgoX hands
 * the computation to CalculateDataSetHandler, while calculating caches quota data and sends
 * materials in batches of 100 through BaseCalcRunTask. Both paths first reload the static
 * materialMap of enabled materials, because the validators read it, and share results between
 * steps through a params map filled by validataBillData. Each step writes a numbered step log
 * through the recorder, and failures store a message in the bill's runninglog_tag. The finally
 * blocks release the mds_rplancal modify lock and record timing on the mds_planexec scheme.
 */
package kd.mmc.mds.formplugin.basedata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.impl.KDCloudMdsLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSCacheManager;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

public class BaseCalcRunningTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(BaseCalcRunningTask.class);
    /**
     * All direct SQL against the t_mds tables in this class goes through this route; only the
     * material master query in getMaterialIds uses DBRoute.base.
     */
    private static final DBRoute pur = new DBRoute("pur");
    /**
     * Ids of materials with status C and enable 1, each mapped to itself and used as a set. It is
     * static, so every instance shares it; each calculation run replaces it through getMaterialIds
     * before validation, and validateMaterials and validSetoff read it to find materials that are
     * missing or disabled.
     */
    private static Map<String, String> materialMap = new HashMap<>(256);

    /**
     * Checks the bill and, on success, fills params with what later steps need: INTYPE, DVR,
     * destVrdsId, SOURCES, ISQUOTA, DESTVRDS, DATAPKARRAY and, for sources that are not offset
     * schemes, RATS. Returns false at the first failed check after writing a reason into
     * runninglog_tag; only the two empty-source checks also save the bill here. A missing target
     * data header is created, so a successful run always leaves a destVrdsId.
     */
    private boolean validataBillData(DynamicObject bill, int type, Map<String, Object> params) {
        // 版本验证
        DynamicObject dvr = (DynamicObject) bill.get("predversion");
        if (dvr == null) {
            bill.set("runninglog_tag", ResManager.loadKDString("目标版本为空，请确认。",
                    "BaseCalcRunningTask_0", "mmc-mds-formplugin", new Object[0]));
            return false;
        }
        String inType = bill.getString("sourcetype");
        DynamicObject vrds = bill.getDynamicObject("sourcename");
        DynamicObject[] sIn = null;
        // An offset scheme source yields a two-slot array: slot 0 is the scheme and slot 1 the
        // optional offset version, left null when unset. getMaterialIdList reads these slots by
        // position as fsetid and fsetoffverid, and this branch puts no RATS entry into params.
        if (inType.equals("mds_setoffsetting")) { // 抵消方案
            Object setoffid = vrds.getPkValue();
            sIn = new DynamicObject[2];
            sIn[0] = vrds;
            DynamicObject setoffverid = bill.getDynamicObject("setoffverid");
            if (setoffverid != null) {
                sIn[1] = setoffverid;
            }
            boolean validSetoff = validSetoff(bill, setoffid, setoffverid);
            if (!validSetoff) {
                return false;
            }
        } else {
            // 源版本验证
            boolean validSvrds = validSvrds(vrds, bill, inType, type);
            if (!validSvrds) {
                return false;
            }
            // 查询
            Map<Long, BigDecimal> relat = new HashMap<>(128);
            // Collects the source version numbers and, for mds_corl only, fills relat with each
            // source version id's proportion divided by 100.
            List<String> relations = getVrdsByRelations(inType, vrds, relat);
            // 源版本验证
            QFilter filter0 = createFilter(relations);
            // createFilter returns null only for an empty number list, e.g. a relation bill none
            // of whose entries has a source version.
            if (filter0 == null) {
                bill.set("runninglog_tag", ResManager.loadKDString("来源版本分录数据为空，请检查。",
                        "BaseCalcRunningTask_1", "mmc-mds-formplugin", new Object[0]));
                SaveServiceHelper.update(bill);
                return false;
            }
            sIn = BusinessDataServiceHelper.load("mds_data", createBillHeadSelected(),
                    new QFilter[] {filter0});
            if (sIn == null || sIn.length == 0) {
                bill.set("runninglog_tag", ResManager.loadKDString("来源版本数据为空，请检查。",
                        "BaseCalcRunningTask_2", "mmc-mds-formplugin", new Object[0]));
                SaveServiceHelper.update(bill);
                return false;
            }
            // 关联关系系数
            Map<Long, BigDecimal> rats = getRatio(inType, sIn, relat);
            params.put("RATS", rats);
        }
        // 目标版本验证
        boolean validdest = validateStatus(dvr, bill, type, 2);
        if (!validdest) {
            return false;
        }
        // ----------目标版本验证 End------------
        Object[] pkArray = pks(sIn);
        // 查询目标版本
        QFilter filter1 = new QFilter("fcvrnnum.number", "=", dvr.get("number"));
        DynamicObject[] dIn = BusinessDataServiceHelper.load("mds_data", createBillHeadSelected(),
                new QFilter[] {filter1});
        Object destVrdsId = null;
        DynamicObject destVrds = null;
        // With no data header yet for the target version, one is created and saved now so that its
        // id can be handed to later steps as destVrdsId.
        if (dIn == null || dIn.length == 0) {
            // 生成目标版本
            destVrds = createDestVrds(bill, dvr);
            // 目标版本id
            destVrdsId = destVrds.getPkValue();
        } else {
            destVrds = dIn[0];
            destVrdsId = dIn[0].getPkValue();
        }
        Object[] dInPKArray = dIn == null ? new Object[0] : pks(dIn);
        // Combined key list: source pks first, followed by the target header pks.
        Object[] dataPKArray = ArrayUtils.addAll(pkArray, dInPKArray);
        Boolean isquota = Boolean.FALSE;
        // Only a demand-plan calculation reads the bill's isquota flag; any other type passes
        // FALSE.
        if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) {
            isquota = (Boolean) bill.get("isquota");
        }
        params.put("INTYPE", inType);
        // 预测版本实体对象
        params.put("DVR", dvr);
        params.put("destVrdsId", destVrdsId);
        // 来源对象id
        params.put("SOURCES", pkArray);
        params.put("ISQUOTA", isquota);
        // 目标版本对象
        params.put("DESTVRDS", destVrds);
        // 业务数据pk集合
        params.put("DATAPKARRAY", dataPKArray);
        return true;
    }

    /**
     * 计划计算-新计算
     */
    private boolean calculatingByAlgoX(DynamicObject bill, int type, Object schemeid) {
        // Computation path used when planlocalmodel is true. Unlike calculating, it does no quota
        // caching, no stop-status polling and no batch loop: after validation and material
        // collection it hands the whole bill to CalculateDataSetHandler.calculate. Exceptions are
        // caught here and turned into a false result rather than rethrown. Step logs are numbered
        // 1 to 5 for validation, material collection, calculation, status update and sync.
        log.info("BaseCalcRunningAlgoXTask:start calculating....");
        Map<String, Object> params = new HashMap<>();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new KDCloudMdsLogRecorder(orm, obj);
        recorder.initMDSRunLog();
        DynamicObject rplancal = obj.getDynamicObject("rplancal");
        // Reloaded on every run before validation, because validateMaterials and validSetoff
        // compare entry materials against this map.
        materialMap = getMaterialIds();
        long beginTime = System.currentTimeMillis();
        // 计算开始时间
        obj.set("startdate", beginTime);
        // Step counter for the run log; it is incremented before each createStepLog, so entries
        // read 1, 2, 3 in order.
        int index = 0;
        long startTime = System.currentTimeMillis();
        boolean result = true;
        try {
            result = validataBillData(bill, type, params);
            if (!result) {
                index++;
                recorder.createStepLog(index, ResManager.loadKDString("验证数据的正确性。",
                        "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[0]), startTime, bill, result);
                return result;
            }
            log.info("BaseCalcRunningAlgoXTask:validataBillData结束....");
            index++;
            recorder.createStepLog(index, ResManager.loadKDString("验证数据的正确性。",
                    "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[0]), startTime, bill, result);
            startTime = System.currentTimeMillis();
            Object[] pkArray = (Object[]) params.get("SOURCES");
            String inType = (String) params.get("INTYPE");
            int outlookperiod = bill.getInt("outlookperiod");
            // The outlook date is today plus outlookperiod days; e.g. 30 keeps only material rows
            // whose date node is at most 30 days ahead.
            Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);
            // Here the material set only supplies the count for the step log; the calculation call
            // below does not receive it.
            Set<String> materialList = getMaterialIdList(pkArray, inType, outlookDate);
            index++;
            recorder.createStepLog(index,
                    String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。",
                            "BaseCalcRunningTask_22", "mmc-mds-formplugin", new Object[0]),
                            materialList.size()),
                    startTime, bill, result);

            startTime = System.currentTimeMillis();
            log.info("BaseCalcRunningAlgoXTask:计算开始：" + startTime);
            String changeWay = bill.getString("changeway");
            boolean isquota = bill.getBoolean("isquota");
            // The calculation is keyed by the bill id on entity mds_rplancal and takes the bill's
            // change way and quota flag.
            CalculateDataSetHandler.calculate(bill.getPkValue(), "mds_rplancal", changeWay, isquota);
            log.info("BaseCalcRunningAlgoXTask:计算结束：" + System.currentTimeMillis());
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("将来源单据的计算结果写入目标单据。",
                            "BaseCalcRunningTask_6", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, result);

            log.info("BaseCalcRunningAlgoXTask:更新需求类型和更新单据体数据...");
            startTime = System.currentTimeMillis();
            // stepFour runs in a new transaction; the step log is written in finally, so it is
            // recorded even when stepFour throws, before the exception reaches the outer catch.
            try (TXHandle h1 = TX.requiresNew()) {
                stepFour(bill, params);
            } finally {
                index++;
                recorder.createStepLog(index,
                        ResManager.loadKDString("需求计划状态已变更。",
                                "BaseCalcRunningTask_7", "mmc-mds-formplugin", new Object[0]),
                        startTime, bill, result);

            }
            startTime = System.currentTimeMillis();
            log.info("BaseCalcRunningAlgoXTask:同步开始：" + startTime);
            sycnDataToNewPlan(bill);
            log.info("BaseCalcRunningAlgoXTask:同步结束：" + System.currentTimeMillis());
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("调用接口同步数据到新单据。",
                            "BaseCalcRunningTask_8", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, true);

        } catch (Exception exc) {
            log.info("BaseCalcRunningTask:set66611...." + exc.getMessage());
            // Messages of 255 characters or more are cut to their first 200; e.g. a 300-character
            // message is stored as 200 characters, while a 254-character one is stored whole.
            if (exc.getMessage() != null && exc.getMessage().length() >= 255) {
                bill.set("runninglog_tag", exc.getMessage().substring(0, 200));
            } else {
                bill.set("runninglog_tag", exc.getMessage());
            }
            result = false;
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("运行时异常，请检查数据的正确性。",
                            "BaseCalcRunningTask_9", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, result);
        } finally {
            // Runs on every exit, including the validation-failure return; the lock key is the id
            // of the scheme's rplancal reference.
            CalcuColumns.releaseLock("mds_rplancal", "modify", String.valueOf(rplancal.getPkValue()));
            Long endtime = System.currentTimeMillis();
            // Elapsed time in seconds, e.g. 12,345 ms gives 12.345.
            float seconds = (endtime - beginTime) / 1000f;
            obj.set("enddate", endtime);
            obj.set("summin", seconds);
            SaveServiceHelper.update(obj);
        }
        log.info("BaseCalcRunningAlgoXTask:end calculating....");
        return result;
    }

    /**
     * Batch computation path used when planlocalmodel is not true. Between steps it reloads the
     * mds_planexec scheme and returns false as soon as its enable flag equals the STOP code, which
     * execute then records as ERROR. Unlike calculatingByAlgoX, it rethrows exceptions after
     * logging them, so execute's catch writes the stack trace onto the scheme.
     */
    private boolean calculating(DynamicObject bill, int type, Object schemeid) {
        log.info("BaseCalcRunningTask:start calcu....");
        Map<String, Object> params = new HashMap<>();
        // 新增任务执行标记
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new KDCloudMdsLogRecorder(orm, obj);
        recorder.initMDSRunLog();
        DynamicObject rplancal = obj.getDynamicObject("rplancal");
        materialMap = getMaterialIds();
        long beginTime = System.currentTimeMillis();
        // 计算开始时间
        obj.set("startdate", beginTime);
        int index = 0;
        long startTime = System.currentTimeMillis();
        try {
            boolean state = false;

            boolean isValidata = validataBillData(bill, type, params);
            if (!isValidata) {
                index++;
                recorder.createStepLog(index,
                        ResManager.loadKDString("验证数据的正确性。",
                                "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[0]),
                        startTime, bill, false);
                return false;
            }
            log.info("BaseCalcRunningTask:set1....");
            // The scheme is reloaded rather than reusing obj, so that a stop request saved during
            // the run is seen here.
            DynamicObject obj2 = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
            String calcstatus = obj2.getString("enable");
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcstatus)) { // 计划标志变更成了暂停/暂停中状态
                return false;
            }
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("验证数据的正确性。",
                            "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, true);
            startTime = System.currentTimeMillis();
            Object[] pkArray = (Object[]) params.get("SOURCES");
            String inType = (String) params.get("INTYPE");
            // Called without an outlook date, so every material in the source entries is included.
            Set<String> materialList = getMaterialIdList(pkArray, inType);
            // 缓存配额数据
            cacheQuotaData(materialList);
            // 判断计划执行的状态

            DynamicObject obj3 = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
            String calcstatus3 = obj3.getString("enable");
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcstatus3)) { // 计划标志变更成了暂停/暂停中状态
                return false;
            }

            index++;
            recorder.createStepLog(index,
                    String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。",
                            "BaseCalcRunningTask_22", "mmc-mds-formplugin", new Object[0]),
                            materialList.size()),
                    startTime, bill, true);
            startTime = System.currentTimeMillis();
            // stepOne writes its own step log on failure and increments only its own copy of
            // index, so this failure path adds a second entry carrying the same step number.
            state = stepOne(bill, type, params, index, recorder, materialList);
            if (!state) {
                index++;
                recorder.createStepLog(index,
                        ResManager.loadKDString("将来源单据的计算结果写入目标单据。",
                                "BaseCalcRunningTask_6", "mmc-mds-formplugin", new Object[0]),
                        startTime, bill, false);
                return false;
            }

            // Counts distinct date columns now in the target entries; more than 150 aborts the run
            // with an exception, which the catch below logs and rethrows.
            int columnSize = getdateNodeColumn(params);
            if (columnSize > 150) {
                throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。",
                        "BaseCalcRunningTask_10", "mmc-mds-formplugin", new Object[0]));
            }
            DynamicObject obj4 = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
            String calcstatus4 = obj4.getString("enable");
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcstatus4)) { // 计划标志变更成了暂停/暂停中状态
                return false;
            }
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("将来源单据的计算结果写入目标单据。",
                            "BaseCalcRunningTask_6", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, true);
            startTime = System.currentTimeMillis();
            try (TXHandle h1 = TX.requiresNew()) {
                stepFour(bill, params);
            } finally {
                index++;
                recorder.createStepLog(index,
                        ResManager.loadKDString("需求计划状态已变更。",
                                "BaseCalcRunningTask_7", "mmc-mds-formplugin", new Object[0]),
                        startTime, bill, true);
            }
            startTime = System.currentTimeMillis();
            log.info("BaseCalcRunningTask888:同步时间：" + System.currentTimeMillis());
            sycnDataToNewPlan(bill);
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("调用接口同步数据到新单据。",
                            "BaseCalcRunningTask_8", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, true);
        } catch (Exception exc) {
            log.info("BaseCalcRunningTask:set66611...." + exc.getMessage());
            if (exc.getMessage() != null && exc.getMessage().length() >= 255) {
                bill.set("runninglog_tag", exc.getMessage().substring(0, 200));
            } else {
                bill.set("runninglog_tag", exc.getMessage());
            }
            index++;
            recorder.createStepLog(index,
                    ResManager.loadKDString("运行时异常，请检查数据的正确性。",
                            "BaseCalcRunningTask_9", "mmc-mds-formplugin", new Object[0]),
                    startTime, bill, false);
            // Rethrown so execute can record the stack trace on the scheme.
            throw exc;
        } finally {
            CalcuColumns.releaseLock("mds_rplancal", "modify", String.valueOf(rplancal.getPkValue()));
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - beginTime) / 1000f;
            obj.set("enddate", endtime);
            obj.set("summin", seconds);
            SaveServiceHelper.update(obj);
        }
        return true;
    }

    /**
     * Returns the number of distinct date nodes in the target version's detail entries, the column
     * count compared with 150 by the caller. When the target version's cycle type is 1, each date
     * is first mapped through DateUtil.getTheWeekStart with argument 2, so nodes in the same week
     * count once; e.g. a Tuesday and a Thursday of one week give 1 rather than 2. A null params
     * gives 0.
     */
    private int getdateNodeColumn(Map<String, Object> params) {
        if (params == null) {
            return 0;
        }
        // destVrdsId holds the getPkValue of the target data header and is read here as a Long.
        Long destVrdsId = (Long) params.get("destVrdsId");
        Set<Date> dateNodeSet = new HashSet<>();
        String querySql = "select fdatenode from t_mds_fcdatadtlent where fid = ? ";
        DataSet queryData = DB.queryDataSet("qFcdData", pur, querySql, new Object[] {destVrdsId});
        try {
            Iterator<Row> iteratorMain = queryData.iterator();
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                Date dateNode = row.getDate("fdatenode");
                dateNodeSet.add(dateNode);
            }
        } finally {
            if (queryData != null) {
                queryData.close();
            }
        }
        DynamicObject dvr = (DynamicObject) params.get("DVR");
        if (dvr != null) {
            String cytype = dvr.getString("cytype");
            // 按周
            if ("1".equals(cytype)) { // 把段节点都转成周一(周一可以不同一周的只保留一个)
                dateNodeSet = getAllMonday(dateNodeSet);
            }
        }
        return dateNodeSet.size();
    }

    /**
     * A sync log record is created and saved first so that its generated pk can be passed to the
     * transfer utility together with the target version number. The record carries direction B,
     * status C and enable 1, and is stamped with the current user and time.
     */
    private void sycnDataToNewPlan(DynamicObject bill) {
        DynamicObject version = (DynamicObject) bill.get("predversion");
        // 记录当前日志
        DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
        objlog.set("version", version);
        objlog.set("direction", "B");
        objlog.set("status", "C");
        objlog.set("enable", 1);
        objlog.set("creator", RequestContext.get().getCurrUserId());
        objlog.set("createtime", Calendar.getInstance().getTime());
        SaveServiceHelper.save(new DynamicObject[] {objlog});
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), objlog.getPkValue());
    }

    /**
     * Copies the bill's dtype onto the target version's mds_vrds record, then saves that record
     * and the bill; saving the bill also persists any runninglog_tag set earlier. Both callers run
     * it inside TX.requiresNew.
     */
    private void stepFour(DynamicObject bill, Map<String, Object> params) {
        DynamicObject dmdType = (DynamicObject) bill.get("dtype");
        // 更新需求计划类型
        DynamicObject dt = BusinessDataServiceHelper.loadSingle(
                ((DynamicObject) (params.get("DVR"))).getPkValue(), "mds_vrds");
        dt.set("dtype", dmdType);
        SaveServiceHelper.update(dt);
        SaveServiceHelper.update(bill);
    }

    /**
     * Header fields loaded for mds_data records; getRatio reads fcvrnnum, and stepOne sets
     * modifier, modifytime and billstatus again before saving the target header.
     */
    private String createBillHeadSelected() {
        StringBuilder sql = new StringBuilder();
        sql.append("fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts,");
        sql.append("billstatus, enablestatus, modifytime,modifier ");
        return sql.toString();
    }

    /**
     * 创建 目标 bill 对象
     */
    private DynamicObject createDestVrds(DynamicObject bill, DynamicObject vrds) {
        // Status A is used for both billstatus and enablestatus, and the bill number copies the
        // version number, so validataBillData can find the header by fcvrnnum.number on later
        // runs. Saving here gives the header the pk used as destVrdsId.
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("mds_data");
        dest.set("fcvrnnum", vrds);// 预测版本号
        dest.set("billstatus", "A"); // 创建 A 已创建
        dest.set("billno", vrds.get("number"));
        dest.set("org", bill.get("org"));
        dest.set("creator", bill.get("creator"));
        dest.set("createtime", new Date());
        dest.set("enablestatus", "A");
        dest.set("modifier", bill.get("modifier"));
        dest.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {dest});
        return dest;
    }

    /**
     * ORs one equality on fcvrnnum.number per list item, e.g. numbers X and Y give number = X or
     * number = Y. A null or empty list yields null, which validataBillData treats as no source
     * data.
     */
    private QFilter createFilter(List<String> nos) {
        if (nos == null || nos.isEmpty()) {
            return null;
        }
        QFilter qf = null;
        for (String no : nos) {
            if (qf == null) {
                qf = new QFilter("fcvrnnum.number", "=", no);
            } else {
                qf.or(new QFilter("fcvrnnum.number", "=", no));
            }
        }
        return qf;
    }

    /**
     * Builds the missing-material message: it looks up at most six of the given material ids in
     * bd_material, joins their numbers with commas and cuts the text to 240 characters. Returns an
     * empty string when materials is empty, which callers treat as success. Ids with no
     * bd_material row contribute no number.
     */
    private String errorLog(final DynamicObject bill, final Map<String, String> materials, final Object pkValue) {
        StringBuilder errInfo = new StringBuilder(300);
        if (!materials.isEmpty()) {
            int i = 0;
            List<Long> lstmat = new ArrayList<>(64);
            for (Map.Entry<String, String> e : materials.entrySet()) {
                i++;
                lstmat.add(Long.valueOf(e.getKey()));
                // i counts ids already added, so the break once i passes 5 stops the loop after
                // the sixth id.
                if (i > 5) {
                    break;
                }
            }
            QFilter filter = new QFilter("id", "in", lstmat);
            DynamicObjectCollection query = QueryServiceHelper.query("bd_material", "id,number", new QFilter[] {filter});
            int index = 0;
            for (DynamicObject mo : query) {
                index++;
                errInfo.append(mo.getString("number"));
                // A comma follows every number except the last.
                if (index < query.size()) {
                    errInfo.append(',');
                }
            }
            String msg = "";
            if (errInfo.toString().length() > 240) {
                msg = errInfo.toString().substring(0, 240);
            } else {
                msg = errInfo.toString();
            }
            return String.format(ResManager.loadKDString("物料%s已不存在。",
                    "BaseCalcRunningTask_23", "mmc-mds-formplugin", new Object[0]), msg);
        }
        return "";
    }

    /**
     * Scheduler entry point. Loads the bill by tasktype, then returns without doing anything when
     * schemeid is missing or its mds_planexec record cannot be loaded. A true result sets the
     * scheme's status from state(params) and enable to the FINISH code; false sets status to the
     * PLAN code and enable to ERROR. The method is synchronized on the task instance, so one
     * instance runs one calculation at a time.
     */
    @Override
    public synchronized void execute(final RequestContext context, final Map<String, Object> params) {
        Object billid = params.get("billno");
        int type = (Integer) params.get("tasktype");
        DynamicObject bill = loadBill(billid, type);
        Object schemeid = params.get("schemeid");
        if (schemeid == null) {
            return;
        }
        DynamicObject schemebill = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
        if (schemebill == null) {
            log.info("BaseCalcRunningTask:schemebill....null");
            return;
        }
        // The planlocalmodel setting defaults to true, so the calculatingByAlgoX path runs unless
        // the setting holds some other value.
        if ("true".equals(MDSUtils.getMdsSysConfig("planlocalmodel", "true"))) {
            boolean calculating = this.calculatingByAlgoX(bill, type, schemeid);
            if (calculating) {
                if (schemeid != null && schemebill != null) {
                    schemebill.set("status", state(params)); // 历史状态保持(历史时态，普通时态)
                    // 更新计划标志
                    schemebill.set("enable", CalcuColumns.CalcStatus.FINISH.getCode()); // 计算完成
                    SaveServiceHelper.update(schemebill);
                }
            } else {
                if (schemeid != null && schemebill != null) {
                    schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
                    schemebill.set("enable", CalcuColumns.CalcStatus.ERROR.getCode());
                    SaveServiceHelper.update(schemebill);
                }
            }
        } else {
            // Only this path needs a catch, because calculating rethrows while calculatingByAlgoX
            // returns false.
            try {
                boolean calculating = this.calculating(bill, type, schemeid);
                if (calculating) {
                    if (schemeid != null && schemebill != null) {
                        schemebill.set("status", state(params)); // 历史状态保持(历史时态，普通时态)
                        // 更新计划标志
                        schemebill.set("enable", CalcuColumns.CalcStatus.FINISH.getCode()); // 计算完成
                        SaveServiceHelper.update(schemebill);
                    }
                } else {
                    if (schemeid != null && schemebill != null) {
                        schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
                        // 更新计划标志
                        schemebill.set("enable", CalcuColumns.CalcStatus.ERROR.getCode());
                        SaveServiceHelper.update(schemebill);
                    }
                }
            } catch (Exception e) {
                log.info("BaseCalcRunningTask:error....", e);
                StackTraceElement[] errorSTArray = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                // The stack trace is written one frame per line; as with step messages, text of
                // 255 characters or more is cut to 200.
                for (StackTraceElement errorST : errorSTArray) {
                    if (errorST != null) {
                        sb.append(errorST).append("\r\n");
                    }
                }
                DynamicObjectCollection clist = schemebill.getDynamicObjectCollection("execlogeentry");
                ORM create = ORM.create();
                // A single log entry with seq and step seq 1 is appended to the scheme's
                // execlogeentry collection before the error status is saved.
                DynamicObject entryLogInfo = create.newDynamicObject("mds_planexec.execlogeentry"); // 分录实体对象
                entryLogInfo.set("seq", String.valueOf(1));
                entryLogInfo.set("entrystepseq", String.valueOf(1));
                if (sb.toString().length() >= 255) {
                    entryLogInfo.set("entrydetailmsg", sb.toString().substring(0, 200));
                } else {
                    entryLogInfo.set("entrydetailmsg", sb.toString());
                }
                clist.add(entryLogInfo);
                schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
                // 更新计划标志
                schemebill.set("enable", CalcuColumns.CalcStatus.ERROR.getCode());
                SaveServiceHelper.update(schemebill);
            }
        }
    }

    /**
     * Returns null unless type is mds_corl and at least one source header exists. Each header's
     * version id maps to the ratio stored in relat by getVrdsByRelations; a version absent from
     * relat maps to null.
     */
    private Map<Long, BigDecimal> getRatio(final String type, final DynamicObject[] sourceVrds,
            final Map<Long, BigDecimal> relat) {
        if (!"mds_corl".equals(type)) {
            return null;
        }
        if (sourceVrds.length < 1) {
            return null;
        }
        Map<Long, BigDecimal> rats = new HashMap<>(sourceVrds.length);
        for (DynamicObject d : sourceVrds) {
            DynamicObject dynamicObject = (DynamicObject) d.get("fcvrnnum");
            if (dynamicObject != null) {
                Long srcvrnnumId = (Long) dynamicObject.getPkValue();
                rats.put(srcvrnnumId, relat.get(srcvrnnumId));
            }
        }
        return rats;
    }

    /**
     * Returns the source version numbers to load. For mds_corl it reads the relation bill's
     * entries, skipping any without srcvrnnum, and records each version id's propt divided by 100
     * at scale 10 with rounding mode 4 (half up); e.g. propt 35 gives 0.3500000000. For any other
     * type it returns only the source's own number.
     */
    private List<String> getVrdsByRelations(final String stype, final DynamicObject svr,
            final Map<Long, BigDecimal> relat) {
        List<String> nos = new ArrayList<>(128);
        if ("mds_corl".equals(stype)) {
            Object masterid = svr.getPkValue();
            DynamicObject sgl = BusinessDataServiceHelper.loadSingle(masterid, "mds_corl");
            // 分录
            DynamicObjectCollection etrs = sgl.getDynamicObjectCollection("entryentity");
            for (DynamicObject o : etrs) {
                DynamicObject o1 = (DynamicObject) o.get("srcvrnnum");
                if (o1 != null) {
                    String billno = o1.getString("number");
                    nos.add(billno);
                    relat.put((Long) o1.getPkValue(), o.getBigDecimal("propt").divide(new BigDecimal("100"),
                            10, 4));
                }
            }
            return nos;
        } else {
            nos.add(svr.getString("number"));
        }
        return nos;
    }

    /**
     * 加载bill
     */
    private DynamicObject loadBill(final Object billid, final int type) {
        // A tasktype equal to the XQJH_CAL ordinal loads a demand-plan bill from mds_rplancal; any
        // other value loads mds_pdcc.
        if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) { // 需求计划任务
            return BusinessDataServiceHelper.loadSingle(billid, "mds_rplancal");
        }
        return BusinessDataServiceHelper.loadSingle(billid, "mds_pdcc");
    }

    /**
     * pks对象数组
     */
    private Object[] pks(final DynamicObject[] arr) {
        // Returns null, not an empty array, for null or empty input; null elements leave null
        // slots at the same positions.
        if (ArrayUtils.isEmpty(arr)) {
            return null;
        }
        Object[] pks = new Object[arr.length];
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                pks[i] = arr[i].getPkValue();
            }
        }
        return pks;
    }

    /**
     * 状态变更
     */
    private String state(final Map<String, Object> params) {
        // params must carry a Boolean under repeat: true gives B, otherwise C.
        boolean repeat = (Boolean) params.get("repeat");
        if (repeat) {
            return "B"; // B历史状态
        }
        return "C";
    }

    /**
     * 计算实现
     *
     * @param type 需求计划任务 or 预测计划
     */
    private boolean stepOne(final DynamicObject bill, final int type, final Map<String, Object> params, int index,
            IMDSExecuteLogRecorder recorder, Set<String> materialList) {
        // 计划结果数据插入到物料分录中
        DynamicObject dest = (DynamicObject) (params.get("DESTVRDS")); // 目标版本
        // Change way 0 deletes every detail entry of the target version first, in its own new
        // transaction, before any batch runs; other change ways keep the existing entries.
        String changeWays = bill.getString("changeway"); // 变更方式
        if ("0".equals(changeWays)) {
            // 根据主表id 删除子表数据
            Long destVrdsId = (Long) (params.get("destVrdsId"));
            try (TXHandle h2 = TX.requiresNew()) {
                log.info("BaseCalcRunningTask888删除分录start--------：" + System.currentTimeMillis());
                String deletesql = "delete from T_MDS_FCDATADTLENT where fid = " + destVrdsId;
                DB.execute(pur, deletesql);
            } finally {
                log.info("BaseCalcRunningTask888删除分录end--------：" + System.currentTimeMillis());
            }
        }
        // Materials go to BaseCalcRunTask in groups of 100, each call running on this thread; e.g.
        // 250 materials give calls of 100, 100 and a final 50 from the remainder block below. A
        // copy of subList is passed because subList is cleared after each call.
        int batchSize = 100;
        List<String> subList = new ArrayList<>(batchSize);
        int i = 0;
        try {
            // 执行批处理
            if (materialList != null) {
                for (String materialId : materialList) {
                    subList.add(materialId);
                    i++;
                    // 每 100 条数据执行一次批处理
                    if (i % batchSize == 0) {
                        BaseCalcRunTask baseCalcRunTask = new BaseCalcRunTask(new ArrayList<>(subList), params,
                                bill, type);
                        baseCalcRunTask.call();
                        subList.clear();
                    }
                }
            }
            // 处理剩余的数据
            if (!subList.isEmpty()) {
                BaseCalcRunTask baseCalcRunTask = new BaseCalcRunTask(new ArrayList<>(subList), params, bill, type);
                baseCalcRunTask.call();
            }
        } catch (Exception e1) {
            // Any batch exception stops the remaining batches, stores the message on the bill,
            // logs a failed step and returns false before the saves and cache clearing below.
            log.info("BaseCalcRunningTask888:多线程.--------111 error：" + System.currentTimeMillis(), e1);
            if (e1.getMessage() != null && e1.getMessage().length() >= 255) {
                bill.set("runninglog_tag", e1.getMessage().substring(0, 200));
            } else {
                bill.set("runninglog_tag", e1.getMessage());
            }
            if (recorder != null) {
                index++;
                recorder.createStepLog(index,
                        ResManager.loadKDString("运行时异常，请检查数据的正确性。",
                                "BaseCalcRunningTask_9", "mmc-mds-formplugin", new Object[0]),
                        System.currentTimeMillis(), bill, false);
            }
            return false;
        }
        log.info("BaseCalcRunningTask888:多线程结束----时间：" + System.currentTimeMillis());
        // On success the bill is saved and the target header is stamped with the bill's modifier,
        // the current time and billstatus A.
        SaveServiceHelper.update(bill);
        // 更新目标版本
        dest.set("modifier", bill.get("modifier"));
        dest.set("modifytime", new Date());
        dest.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {dest});
        // 清除缓存的配额
        MDSCacheManager.getInst().clearData("basecalcrun_quota");
        return true;
    }

    /**
     * Collects materials with no outlook date limit.
     */
    private Set<String> getMaterialIdList(Object[] pkArray, String inType) {
        return getMaterialIdList(pkArray, inType, null);
    }

    /**
     * Returns the distinct material ids, as strings, for the given sources, optionally limited to
     * rows dated on or before outlookDate. For an offset scheme it reads t_mds_fnreport rows of
     * set pkArray[0] with zero offset quantity and non-zero forecast quantity, narrowed to offset
     * version pkArray[1] when that slot is set. Otherwise it reads the detail entries of every
     * source header id. An empty pkArray returns an empty set.
     */
    private Set<String> getMaterialIdList(Object[] pkArray, String inType, Date outlookDate) {
        Set<String> materialList = new HashSet<>(128);
        if (pkArray.length == 0) {
            return materialList;
        }
        DataSet materialIdData = null;
        if ("mds_setoffsetting".equals(inType)) {
            StringBuilder sbs = new StringBuilder();
            sbs.append("select fmaterialid,ffordate as  datenode from t_mds_fnreport where  1=1  ");
            sbs.append(" and fsetid = ").append(pkArray[0]);
            sbs.append(" and fsetoffqty = 0 ");
            sbs.append(" and fforecastqty != 0 ");
            if (pkArray[1] != null) {
                sbs.append(" and fsetoffverid = ").append(pkArray[1]);
            }
            materialIdData = DB.queryDataSet("qurSetOffData", pur, sbs.toString());

        } else {
            // Joins the ids with commas for the IN list, e.g. ids 11 and 12 give 11,12.
            String sbids = null;
            int index = 0;
            for (Object pkid : pkArray) {
                if (index == pkArray.length) {
                    sbids = sbids + pkid;
                } else {
                    if (index == 0) {
                        sbids = pkid.toString();
                    } else {
                        sbids = sbids + "," + pkid;
                    }
                }
                index++;
            }
            String queryMaterialIdSql = "select fmaterialid,fdatenode as datenode from T_MDS_FCDATADTLENT where fid in ("
                    + sbids + ") ";
            materialIdData = DB.queryDataSet("queryMaterialIdData", pur, queryMaterialIdSql);
        }
        try {
            // Both queries alias their date column as datenode, so the same outlook filter works
            // for either source type.
            if (materialIdData != null && !materialIdData.isEmpty()) {
                if (outlookDate != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("outlookDate", outlookDate);
                    // The outlookDate name in the filter expression is bound from the params map
                    // built above.
                    materialIdData = materialIdData.filter("datenode <= outlookDate", params);
                }
                Iterator<Row> materialIdMain = materialIdData.iterator();
                while (materialIdMain.hasNext()) {
                    Row row = materialIdMain.next();
                    String materialid = row.getString("fmaterialid");
                    materialList.add(materialid);
                }
            }
        } finally {
            if (materialIdData != null) {
                materialIdData.close();
            }
        }
        return materialList;
    }

    /**
     * 状态验证
     *
     * @param vrdsindex 1-源版本验证,2-目标版本验证
     */
    private boolean validateStatus(DynamicObject vs, DynamicObject bill, int calcType, int vrdsindex) {
        // Checks run in this order and stop at the first failure, each writing a message to
        // runninglog_tag: the version's losedate and enable flag; then, if a data header exists
        // for the version, its invaldate, an enablestatus of B, and for sources (vrdsindex 1) a
        // billstatus of A when billstatuscheckbox is set; and finally missing materials. A version
        // with no data header skips the header checks and passes the material check with an empty
        // list.
        DynamicObject vrds = BusinessDataServiceHelper.loadSingle(vs.getPkValue(), "mds_vrds");
        // 预测版本失效性判断
        Date losedate = vrds.getDate("losedate");
        // Fails when DateUtil.comp(losedate, now) returns false; a null losedate never fails this
        // check.
        if (losedate != null && !DateUtil.comp(losedate, (new Date()))) {
            bill.set("runninglog_tag",
                    String.format(ResManager.loadKDString("版本“%s”已失效。",
                            "BaseCalcRunningTask_24", "mmc-mds-formplugin", new Object[0]),
                            vrds.getString("name")));
            return false;
        }
        // 可用性判断
        if ("0".equals(vrds.getString("enable"))) { // 0禁用
            bill.set("runninglog_tag",
                    String.format(ResManager.loadKDString("版本“%s”已被禁用。",
                            "BaseCalcRunningTask_25", "mmc-mds-formplugin", new Object[0]),
                            vrds.getString("name")));
            return false;
        }
        Object pkValue = vrds.getPkValue();
        QFilter qfilter0 = new QFilter("fcvrnnum", "=", pkValue);
        DynamicObject dataIn = QueryServiceHelper.queryOne("mds_data",
                "id,enablestatus, invaldate,billstatus", new QFilter[] {qfilter0});
        if (dataIn != null) {
            // 失效性判断
            Date invaldate = dataIn.getDate("invaldate");
            // 预测版本可用性
            String enablestatus = dataIn.getString("enablestatus");
            // The message names demand-plan processing when calcType is the XQJH_CAL ordinal and
            // forecast-plan processing otherwise; the next two checks make the same choice.
            if (invaldate != null && !DateUtil.comp(invaldate, (new Date()))) { // 是否生效
                bill.set("runninglog_tag",
                        calcType == CalcuColumns.Caltype.XQJH_CAL.ordinal()
                                ? String.format(ResManager.loadKDString("需求计划处理“%s”已失效。",
                                        "BaseCalcRunningTask_16_1", "mmc-mds-formplugin", new Object[0]),
                                        vrds.getString("name"))
                                : String.format(ResManager.loadKDString("预测计划处理“%s”已失效。",
                                        "BaseCalcRunningTask_26", "mmc-mds-formplugin", new Object[0]),
                                        vrds.getString("name")));

                return false;
            }
            if (enablestatus != null && "B".equals(enablestatus)) {
                bill.set("runninglog_tag",
                        calcType == CalcuColumns.Caltype.XQJH_CAL.ordinal()
                                ? String.format(ResManager.loadKDString("需求计划处理“%s”已禁用。",
                                        "BaseCalcRunningTask_16_2", "mmc-mds-formplugin", new Object[0]),
                                        vrds.getString("name"))
                                : String.format(ResManager.loadKDString("预测计划处理“%s”已禁用。",
                                        "BaseCalcRunningTask_27", "mmc-mds-formplugin", new Object[0]),
                                        vrds.getString("name")));

                return false;
            }
            // 待确认状态校验,源版本待确认，无法确认
            if (vrdsindex == 1) {
                Boolean needCheckStatus = bill.getBoolean("billstatuscheckbox"); // 是否判断待确认的状态
                String billstatus = dataIn.getString("billstatus");
                if (needCheckStatus && billstatus != null && "A".equals(billstatus)) { // A待确认
                    bill.set("runninglog_tag",
                            calcType == CalcuColumns.Caltype.XQJH_CAL.ordinal()
                                    ? String.format(ResManager.loadKDString("需求计划处理“%s”来源版本为待确认，请检查。",
                                            "BaseCalcRunningTask_16_3", "mmc-mds-formplugin", new Object[0]),
                                            vrds.getString("name"))
                                    : String.format(ResManager.loadKDString("预测计划处理“%s”来源版本为待确认，请检查。",
                                            "BaseCalcRunningTask_28", "mmc-mds-formplugin", new Object[0]),
                                            vrds.getString("name")));
                    return false;
                }
            }
        }
        // 源或者目标子验证
        String validateMaterials = this.validateMaterials(dataIn, bill, pkValue);
        if (!"".equals(validateMaterials.trim())) {
            bill.set("runninglog_tag", validateMaterials);
            return false;
        }
        return true;
    }

    /**
     * Collects, without duplicates, the material ids in the data header's detail entries that are
     * not in materialMap, i.e. not among the enabled materials with status C, and returns
     * errorLog's message for them. A null header gives an empty map and so an empty string.
     */
    private String validateMaterials(DynamicObject dataIn, final DynamicObject bill, final Object fcvrnnum) {
        // 校验物料是否不存在或者已停用
        Map<String, String> maters = new HashMap<>(128);
        if (dataIn != null) {
            Map<String, String> materiralMap = materialMap;
            // 查分录
            String queryMainSql = "select fmaterialid from T_MDS_FCDATADTLENT where fid = " + dataIn.get("id");
            DataSet queryMainData = DB.queryDataSet("queryFcData2", pur, queryMainSql, null);
            try {
                Iterator<Row> iteratorMain = queryMainData.iterator();
                while (iteratorMain.hasNext()) {
                    Row row = iteratorMain.next();
                    String materialId = row.getString("fmaterialid");
                    if (!materiralMap.containsKey(materialId) && !maters.containsKey(materialId)) {
                        maters.put(materialId, materialId);
                    }
                }
            } finally {
                queryMainData.close();
            }
        }
        return errorLog(bill, maters, fcvrnnum);
    }

    /***
     * 源版本验证
     *
     * @param type 类型
     * @param calcType = Caltype.XQJH_CAL.ordinal() 需求计划
     */
    private boolean validSvrds(final DynamicObject source, final DynamicObject bill, final String type, int calcType) {
        // Source types other than mds_vrds and mds_corl pass with no checks here.
        if (type.equals("mds_vrds")) { // 版本
            return validateStatus(source, bill, calcType, 1);// 源验证
        } else if (type.equals("mds_corl")) { // 关联关系
            Object masterid = source.getPkValue();
            DynamicObject sgl = BusinessDataServiceHelper.loadSingle(masterid, "mds_corl");
            Object enable = sgl.get("enable");
            Object status = sgl.get("status");
            // enable must be 1 and status must be C; anything else fails before any listed version
            // is checked.
            if (!"1".equals(enable.toString())) { // 1已启用,0已停用
                bill.set("runninglog_tag",
                        ResManager.loadKDString("关联关系单据未启用，请检查。",
                                "BaseCalcRunningTask_20", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
            if (!"C".equals(status.toString())) { // C 已审核
                bill.set("runninglog_tag",
                        ResManager.loadKDString("关联关系单据未审核，请检查。",
                                "BaseCalcRunningTask_21", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
            // 查询表单中所有版本供下面循环
            DynamicObjectCollection etrs = sgl.getDynamicObjectCollection("entryentity");
            // Every listed source version goes through validateStatus as a source, and the first
            // failing version ends the check.
            for (DynamicObject o : etrs) {
                DynamicObject vrds = (DynamicObject) o.get("srcvrnnum");
                if (!validateStatus(vrds, bill, calcType, 1)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Offset-scheme counterpart of validateMaterials. It reads material ids from the scheme's
     * t_mds_fnreport rows with zero offset quantity and non-zero forecast quantity, narrowed to
     * the offset version when one is given. It fails with errorLog's message when any id is not in
     * materialMap. These are the same rows getMaterialIdList later reads for this source type.
     */
    private boolean validSetoff(final DynamicObject bill, final Object setoffid, final DynamicObject setoffverid) {
        Map<String, String> maters = new HashMap<>(128);
        Map<String, String> materiralMap = materialMap;
        StringBuilder sb = new StringBuilder();
        sb.append("select fmaterialid  from t_mds_fnreport where  1=1  ");
        sb.append(" and fsetid = ");
        sb.append(setoffid);
        sb.append(" and fsetoffqty = 0 ");
        sb.append(" and fforecastqty != 0 ");
        if (setoffverid != null) {
            sb.append(" and fsetoffverid = ");
            sb.append(setoffverid.getPkValue());
        }
        DataSet queryMainData = DB.queryDataSet("querySetoffData", pur, sb.toString());
        try {
            Iterator<Row> iteratorMain = queryMainData.iterator();
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                String materialId = row.getString("fmaterialid");
                if (!materiralMap.containsKey(materialId) && !maters.containsKey(materialId)) {
                    maters.put(materialId, materialId);
                }
            }
        } finally {
            queryMainData.close();
        }
        String validateMaterials = this.errorLog(bill, maters, null);
        if (!"".equals(validateMaterials.trim())) {
            bill.set("runninglog_tag", validateMaterials);
            return false;
        }
        return true;
    }

    /**
     * Loads ids of all materials with status C and enable 1 from the base route into an id-to-id
     * map used as a set; the validators report materials that are not in it.
     */
    private Map<String, String> getMaterialIds() {
        // 排除停用的物料
        Map<String, String> materialMap = new HashMap<>(128);
        StringBuilder sbl = new StringBuilder();
        sbl.append("select fid from T_BD_Material where");
        sbl.append(" fstatus='C' ");
        sbl.append(" and fenable='1' ");
        String sqlk = sbl.toString();
        DataSet queryDataSet = DB.queryDataSet("queryAllmaterail", DBRoute.base, sqlk);
        try {
            Iterator<Row> iteratorMain = queryDataSet.iterator();
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                String pkid = row.getString("fid");
                materialMap.put(pkid, pkid);
            }
        } finally {
            queryDataSet.close();
        }
        return materialMap;
    }

    /**
     * Builds a JSON array of quota rows per material and stores it under basecalcrun_quota, keyed
     * by the material id string. Product-summary quotas are grouped by their offering id and
     * copied to each material in materialSet whose offeringcode matches; material quotas are then
     * appended to the material's array or start a new one. Only ids in materialSet are cached.
     */
    private void cacheQuotaData(Set<String> materialSet) {
        log.info("BaseCalcRunningTask222:redis-start.........");
        // 获取产品汇总配额数据
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("quotatype", "=", "bd_productsummary"));
        DataSet quotas = QueryServiceHelper.queryDataSet("basecalcrun_quotadata", "mds_quotadata",
                createQuotaDataSelected(), new QFilter[] {filter}, "entryentity.quotamod");
        List<Long> offingidList = new ArrayList<>();
        Map<Long, JSONArray> offingMap = new HashMap<>();
        Map<Long, JSONArray> materialjsonMap = new HashMap<>();
        try {
            Iterator<Row> iterator = quotas.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long offingid = row.getLong("material.id");
                // Dates are stored in the JSON as epoch milliseconds.
                Long effectdate = row.getDate("effectdate").getTime();
                Long losedate = row.getDate("losedate").getTime();
                BigDecimal quotamod = row.getBigDecimal("entryentity.quotamod");
                if (quotamod != null) {
                    // Percentages become fractions to 12 significant digits, e.g. 35 becomes 0.35;
                    // a null quotamod stays null in the JSON.
                    quotamod = quotamod.divide(BigDecimal.valueOf(100L), new MathContext(12));
                }
                Long allocateorg = row.getLong("entryentity.allocateorg");
                JSONObject obj = new JSONObject();
                obj.put("QUOTATYPE", "bd_productsummary");
                obj.put("EFFECTDATE", effectdate);
                obj.put("LOSEDATE", losedate);
                obj.put("QUOTAMOD", quotamod);
                obj.put("ALLOCATEORG", allocateorg);
                if (offingMap.containsKey(offingid)) {
                    offingMap.get(offingid).add(obj);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(obj);
                    offingMap.put(offingid, array);
                }
                // The offering id is added once per quota row, so the IN list below can repeat an
                // id.
                offingidList.add(offingid);
            }
        } finally {
            quotas.close();
        }

        // 通过配置规约转换，获取，物料数据
        filter = new QFilter("offeringcode", "in", offingidList);
        filter.and(new QFilter("status", "=", "C"));
        DataSet offings = QueryServiceHelper.queryDataSet("basecalcrun_offings", "bd_material", "id,offeringcode",
                new QFilter[] {filter}, "");
        try {
            Iterator<Row> offiterator = offings.iterator();
            while (offiterator.hasNext()) {
                Row row = offiterator.next();
                Long materialid = row.getLong("id");
                Long offeringcode = row.getLong("offeringcode");
                if (materialSet.contains(materialid.toString())) {
                    JSONArray jsonArray = offingMap.get(offeringcode);
                    // Each matching material gets its own clone of the offering's array, and the
                    // material quota rows found later are appended to that clone.
                    JSONArray clone = (JSONArray) jsonArray.clone();
                    materialjsonMap.put(materialid, clone);
                }
            }
        } finally {
            offings.close();
        }

        filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("quotatype", "=", "bd_material"));
        DataSet materials = QueryServiceHelper.queryDataSet("basecalcrun_material", "mds_quotadata",
                createQuotaDataSelected(), new QFilter[] {filter}, "entryentity.quotamod");
        try {
            Iterator<Row> materrialiter = materials.iterator();
            while (materrialiter.hasNext()) {
                Row row = materrialiter.next();
                Long materialid = row.getLong("material.id");
                Long effectdate = row.getDate("effectdate").getTime();
                Long losedate = row.getDate("losedate").getTime();
                BigDecimal quotamod = row.getBigDecimal("entryentity.quotamod");
                if (quotamod != null) {
                    quotamod = quotamod.divide(BigDecimal.valueOf(100L), new MathContext(12));
                }
                Long allocateorg = row.getLong("entryentity.allocateorg");
                JSONObject obj = new JSONObject();
                obj.put("QUOTATYPE", "bd_material");
                obj.put("EFFECTDATE", effectdate);
                obj.put("LOSEDATE", losedate);
                obj.put("QUOTAMOD", quotamod);
                obj.put("ALLOCATEORG", allocateorg);
                // Material rows join any array already built from product summaries, so one
                // material can carry both quota types.
                if (materialjsonMap.containsKey(materialid)) {
                    materialjsonMap.get(materialid).add(obj);
                    continue;
                } else {
                    JSONArray array = new JSONArray();
                    array.add(obj);
                    materialjsonMap.put(materialid, array);
                }
            }
        } finally {
            materials.close();
        }
        Iterator<Map.Entry<Long, JSONArray>> materialiter = materialjsonMap.entrySet().iterator();
        Map<String, String> marp = new HashMap<>(128);
        while (materialiter.hasNext()) {
            Map.Entry<Long, JSONArray> entry = materialiter.next();
            String key = entry.getKey().toString();
            JSONArray value = entry.getValue();
            if (materialSet.contains(key)) {
                marp.put(key, JSONArray.toJSONString(value));
                // The batch is written when it exceeds 100 entries, i.e. at 101, and then cleared;
                // whatever remains after the loop is written below.
                if (marp.size() > 100) {
                    MDSCacheManager.getInst().putData("basecalcrun_quota", marp);
                    marp.clear();
                }
            }
        }
        if (marp.size() > 0) {
            MDSCacheManager.getInst().putData("basecalcrun_quota", marp);
            marp.clear();
        }

    }

    private String createQuotaDataSelected() {
        StringBuilder sql = new StringBuilder();
        // Fields read by both quota queries; the entry fields produce one row per quota entry.
        sql.append("quotatype,material.id,effectdate,losedate,entryentity.quotamod,entryentity.allocateorg");
        return sql.toString();
    }

    /**
     * Maps each date through DateUtil.getTheWeekStart with argument 2; collecting the results into
     * a set merges dates that map to the same week start.
     */
    private Set<Date> getAllMonday(Set<Date> dateList) {
        Set<Date> mondaySet = new HashSet<>(100);
        for (Date date : dateList) {
            Date monday = DateUtil.getTheWeekStart(date, 2);
            mondaySet.add(monday);
        }
        return mondaySet;
    }

}
