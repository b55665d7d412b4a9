// Stand-in of the host platform (not the platform): the scheduler, kept in memory. A dispatched job runs as soon as
// the host is done with the user's command (as a worker would take it up); an enabled plan runs its job when the
// shell fires it (command "fire"), as the scheduler would at the plan's time.
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.mvc.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.AbstractTask;

public final class ScheduleStore implements ScheduleDao, TaskDao, ScheduleManager {

    private static final ScheduleStore INSTANCE = new ScheduleStore();

    private long lastId;
    private final Map<String, JobInfo> jobs = new LinkedHashMap<>();
    private final Map<String, PlanInfo> plans = new LinkedHashMap<>();
    private final Set<String> enabled = new HashSet<>();
    private final List<JobInfo> dispatched = new ArrayList<>();

    public static ScheduleStore get() {
        return INSTANCE;
    }

    public String addJob(JobInfo job) {
        job.setId("job" + ++lastId);
        jobs.put(job.getId(), job);
        return job.getId();
    }

    public String addPlan(PlanInfo plan) {
        String id = "plan" + ++lastId;
        plans.put(id, plan);
        return id;
    }

    public void deletePlan(String planId) {
        plans.remove(planId);
        enabled.remove(planId);
    }

    public void dispatch(JobInfo job) {
        dispatched.add(job);
    }

    @Override
    public boolean existed(String planId) {
        return plans.containsKey(planId);
    }

    @Override
    public void disableSchedule(String planId) {
        enabled.remove(planId);
    }

    /** The runs of a plan not yet done are the dispatched runs of its job. */
    @Override
    public void deleteTaskByScheduleId(String planId) {
        PlanInfo plan = plans.get(planId);
        dispatched.removeIf(job -> plan != null && job.getId().equals(plan.getJobId()));
    }

    @Override
    public void enableSchedule(String planId) {
        enabled.add(planId);
        FormView.emit("plan " + planId + " enabled: " + plans.get(planId));
    }

    @Override
    public void enableJob(String jobId) {
        enabled.add(jobId);
    }

    /** Runs the jobs dispatched so far, in order. */
    public void runDispatched() {
        while (!dispatched.isEmpty()) {
            run(dispatched.remove(0));
        }
    }

    /** Runs the plan's job if the plan is enabled. */
    public void fire(String planId) {
        PlanInfo plan = plans.get(planId);
        if (plan == null || !enabled.contains(planId)) {
            FormView.emit("plan " + planId + (plan == null ? " does not exist" : " is not enabled"));
            return;
        }
        FormView.emit("plan " + planId + " fired: " + plan);
        run(jobs.get(plan.getJobId()));
    }

    private static void run(JobInfo job) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>(job.getParams()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run job " + job.getId() + ": " + e.getMessage(), e);
        }
        FormView.emit("job " + job.getId() + " ran: " + job.getName());
    }
}
