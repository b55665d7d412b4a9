// Stand-in of the host platform (not the platform): creates jobs and plans, and deletes plans.
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy {

    public String createJob(JobInfo job) {
        return ScheduleStore.get().addJob(job);
    }

    public String createPlan(PlanInfo plan) {
        return ScheduleStore.get().addPlan(plan);
    }

    public void deletePlan(String planId) {
        ScheduleStore.get().deletePlan(planId);
    }
}
