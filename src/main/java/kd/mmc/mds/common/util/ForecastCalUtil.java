package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

/**
 * The statuses, locks, settings and schedule of calculation schemes (mds_forecastcal), for their list and their task.
 */
public class ForecastCalUtil {

    /** The task that a calculation scheme's job runs. */
    public static final String RUNNING_TASK = "kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask";

    /** The repeat type of the settings that repeats on days of the week. */
    public static final String REPEAT_WEEKLY = "1";

    /** The settings that the settings dialog shows and returns, as the scheme's fields hold them. */
    private static final String[] SETTINGS = {"runningtype", "predtime", "losedate", "repeattype", "repeat", "daysofweek", "daysofmon"};

    /** The locks held, one per entity, operation and primary key. */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * The status of a scheme: PLAN while it may run (again), CLOSE when its single run is done.
     */
    public enum Billstatus {
        PLAN("B"), CLOSE("C");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * The calculation status of a scheme.
     */
    public enum CalcStatus {
        WAIT("A"), RUNNING("B"), FINISH("C"), STOP("D"), ERROR("E");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Takes the lock of a record for an operation: true when taken, false while someone holds it.
     */
    public static boolean createLock(String entity, String opKey, String pk) {
        return LOCKS.add(entity + "/" + opKey + "/" + pk);
    }

    public static void releaseLock(String entity, String opKey, String pk) {
        LOCKS.remove(entity + "/" + opKey + "/" + pk);
    }

    /**
     * The custom parameters of the settings dialog: the scheme's current settings, and the mode the dialog opens in.
     */
    public static Map<String, Object> getSetParamsByScheme(DynamicObject scheme, String mode) {
        Map<String, Object> params = new HashMap<>();
        for (String key : SETTINGS) {
            params.put(key, scheme.get(key));
        }
        params.put("mode", mode);
        return params;
    }

    public static boolean isEmpty(DynamicObject[] rows) {
        return rows == null || rows.length == 0;
    }

    /**
     * Whether the settings repeat weekly (else the days are days of the month).
     */
    public static boolean isWeek(Map<String, Object> settings) {
        return REPEAT_WEEKLY.equals(settings.get("repeattype"));
    }

    /**
     * The value of a days field (daysofweek, daysofmon) from the settings: the chosen days joined with ",".
     */
    public static String createExp(String fieldKey, Map<String, Object> settings) {
        Object days = settings.get(fieldKey);
        if (days instanceof Collection) {
            List<String> texts = new ArrayList<>();
            ((Collection<?>) days).forEach(day -> texts.add(String.valueOf(day)));
            return String.join(",", texts);
        }
        return days == null ? "" : days.toString();
    }

    /**
     * Shows the outcome of stopping the rows: a success, or one tip naming each row not stopped and why.
     */
    public static void showStopTip(IFormView view, List<Map<String, String>> tips, DynamicObject[] rows) {
        if (tips.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("终止成功。", "ForecastCalUtil_0", "mmc-mds-common", new Object[0]));
            return;
        }
        Map<String, String> reasons = new LinkedHashMap<>();
        tips.forEach(reasons::putAll);
        view.showTipNotification(String.format(ResManager.loadKDString("终止成功%1$s条，失败%2$s条：", "ForecastCalUtil_1", "mmc-mds-common",
                new Object[0]), rows.length - tips.size(), tips.size()) + lines(reasons));
    }

    /**
     * Shows the outcome of running the rows: a success, or one error naming each failed row and its error.
     */
    public static void showCalcErr(IFormView view, Map<String, String> errors, int total) {
        if (errors.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("%s条计算请求已提交。", "ForecastCalUtil_2", "mmc-mds-common",
                    new Object[0]), total));
            return;
        }
        view.showErrorNotification(String.format(ResManager.loadKDString("计算请求执行成功%1$s条，失败%2$s条：", "ForecastCalUtil_3", "mmc-mds-common",
                new Object[0]), total - errors.size(), errors.size()) + lines(errors));
    }

    /**
     * The job of a scheme: it runs the calculation task with the scheme's plan (calplanid) and the params of
     * {@link #initJobInfo(DynamicObject, int, String, String)}.
     */
    public static JobInfo initJobInfo(DynamicObject task, int type, String numberField) {
        JobInfo job = initJobInfo(task, type, numberField, RUNNING_TASK);
        job.getParams().put("calplanid", task.getLong("calplan"));
        return job;
    }

    /**
     * The job that runs the task class for a scheme (schemeid), with whether it repeats (repeat) and the task type;
     * it is named by the scheme's number field.
     */
    public static JobInfo initJobInfo(DynamicObject task, int type, String numberField, String taskClassname) {
        Map<String, Object> params = new HashMap<>();
        params.put("schemeid", task.getPkValue());
        params.put("repeat", task.getBoolean("repeat"));
        params.put("tasktype", type);
        return initJobInfo(task.getString(numberField), taskClassname, params);
    }

    /**
     * A job of that name that runs the task class with the parameters.
     */
    public static JobInfo initJobInfo(String name, String taskClassName, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setName(name);
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        return job;
    }

    /**
     * The plan of a job from the scheme's settings.
     */
    public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
        return initPlanInfo(jobId, getSetParamsByScheme(task, null));
    }

    /**
     * The plan of a job from schedule settings: from the planned time to the expiry date, repeating by the repeat type
     * on the chosen days.
     */
    public static PlanInfo initPlanInfo(String jobId, Map<String, Object> settings) {
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        plan.setStartTime((Date) settings.get("predtime"));
        plan.setEndTime((Date) settings.get("losedate"));
        plan.setRepeatType((String) settings.get("repeattype"));
        plan.setDays(createExp(isWeek(settings) ? "daysofweek" : "daysofmon", settings));
        return plan;
    }

    private static String lines(Map<String, String> reasons) {
        StringBuilder text = new StringBuilder();
        reasons.forEach((number, reason) -> text.append('\n').append(number).append("：").append(reason));
        return text.toString();
    }
}
