// Stand-in of the host platform (not the platform): enables plans and jobs.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void enableSchedule(String planId);

    void enableJob(String jobId);
}
