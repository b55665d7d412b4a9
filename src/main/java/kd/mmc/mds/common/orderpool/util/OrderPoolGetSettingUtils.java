package kd.mmc.mds.common.orderpool.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.orderpool.task.OrderPoolDataOp;
import kd.mmc.mds.common.orderpool.task.OrderPoolGetOrderTask;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;

/**
 * The order pool's fetch settings (mds_orderpoolsetdata) and the fetch of orders from their data source: now, or by
 * the job and plan that the settings' schedule makes.
 */
public class OrderPoolGetSettingUtils {

    /** The running type that fetches at once; any other fetches when the plan's schedule fires. */
    private static final String RUN_NOW = "0";

    /**
     * The fields of the settings that are read, set and saved.
     */
    public static String getSelectProperties() {
        return "id,status,dataconf,runningtype,predtime,losedate,repeattype,repeat,daysofweek,daysofmon,jobid,planid";
    }

    /**
     * Fetches the orders now with the active (audited) settings and shows the outcome, refreshing the list; or shows
     * why nothing was fetched.
     */
    public static void runImediatly(IFormView view) {
        DynamicObject settings = BusinessDataServiceHelper.loadSingle("mds_orderpoolsetdata", getSelectProperties(),
                new QFilter[]{new QFilter("status", "=", "C")});
        Set<Long> successIds = new LinkedHashSet<>();
        Map<Long, String> errors = new LinkedHashMap<>();
        try {
            getOrders(settings, successIds, errors);
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return;
        }
        showOutcome(view, successIds, errors);
        view.invokeOperation("refresh");
    }

    /**
     * Shows the outcome of a fetch: a success, or a tip naming each bill not fetched and why.
     */
    public static void showOutcome(IFormView view, Set<Long> successIds, Map<Long, String> errors) {
        StringBuilder outcome = new StringBuilder(String.format(ResManager.loadKDString("获取订单成功%1$s张，失败%2$s张。",
                "OrderPoolGetSettingUtils_0", "mmc-mds-common", new Object[0]), successIds.size(), errors.size()));
        errors.forEach((billId, reason) -> outcome.append('\n').append(billId).append("：").append(reason));
        if (errors.isEmpty()) {
            view.showSuccessNotification(outcome.toString());
        } else {
            view.showTipNotification(outcome.toString());
        }
    }

    /**
     * Fetches the orders of the settings' data source: every bill of its source entity that passes its filter
     * (filter_tag) becomes order pool rows. Refuses (KDBizException) without settings or a data source, or when the
     * data source is disabled or has no field mapping.
     */
    public static void getOrders(DynamicObject settings, Set<Long> successIds, Map<Long, String> errors) {
        DynamicObject dataConf = settings == null ? null : settings.getDynamicObject("dataconf");
        if (dataConf == null) {
            throw new KDBizException(ResManager.loadKDString("请先在“获取设置”中设置数据源。",
                    "OrderPoolGetSettingUtils_1", "mmc-mds-common", new Object[0]));
        }
        if (!dataConf.getBoolean("enable")) {
            throw new KDBizException(ResManager.loadKDString("数据源已禁用，请先在“获取设置”中启用数据源。",
                    "OrderPoolGetSettingUtils_2", "mmc-mds-common", new Object[0]));
        }
        String sourceEntity = dataConf.getString("billfieldtransfer.srcbill.id");
        if (sourceEntity == null) {
            throw new KDBizException(ResManager.loadKDString("数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。",
                    "OrderPoolGetSettingUtils_3", "mmc-mds-common", new Object[0]));
        }
        String filter = dataConf.getString("filter_tag");
        FilterCondition condition = StringUtils.isBlank(filter) ? new FilterCondition()
                : SerializationUtils.fromJsonString(filter, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(sourceEntity), condition);
        builder.buildFilter(false);
        Set<Long> billIds = new LinkedHashSet<>();
        QueryServiceHelper.query(sourceEntity, "id", builder.getQFilter().toArray()).forEach(bill -> billIds.add(bill.getLong("id")));
        new OrderPoolDataOp().start(dataConf.getLong("id"), new ArrayList<>(billIds), successIds, errors);
    }

    /**
     * Makes the fetch job and plan of the saved settings, as the forecast calculation makes its own, in place of the
     * plan made before: running type "0" dispatches the job at once, another enables the plan's schedule. Gives ""
     * when done, else why not (no running type, expired).
     */
    public static String runSgl(DynamicObject settings) {
        String runningType = settings.getString("runningtype");
        if (StringUtils.isBlank(runningType)) {
            return ResManager.loadKDString("获取任务执行失败，请先进行获取设置。", "OrderPoolGetSettingUtils_4", "mmc-mds-common", new Object[0]);
        }
        Date loseDate = settings.getDate("losedate");
        if (loseDate != null && DateUtil.comp(DateUtil.dateAddDays(new Date(), -1), loseDate)) {
            return ResManager.loadKDString("获取任务执行失败，任务已失效。", "OrderPoolGetSettingUtils_5", "mmc-mds-common", new Object[0]);
        }
        JobDispatcherProxy dispatcher = new JobDispatcherProxy();
        String planId = settings.getString("planid");
        if (StringUtils.isNotBlank(planId)) {
            ExecutorService.getInstance().getObjectFactory().getTaskDao().deleteTaskByScheduleId(planId);
            ExecutorService.getInstance().getObjectFactory().getScheduleDao().disableSchedule(planId);
            dispatcher.deletePlan(planId);
        }
        JobInfo job = CalcuColumns.initJobInfo(settings, 0, "id", OrderPoolGetOrderTask.class.getName());
        String jobId = dispatcher.createJob(job);
        planId = dispatcher.createPlan(CalcuColumns.initPlanInfo(jobId, settings));
        settings.set("jobid", jobId);
        settings.set("planid", planId);
        SaveServiceHelper.save(new DynamicObject[]{settings});
        if (RUN_NOW.equals(runningType)) {
            JobClient.dispatch(job);
        } else {
            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
        }
        return "";
    }
}
