// Stand-in of the host platform (not the platform): a plan (schedule) that runs a job: from when to when, how it
// repeats and on which days.
package kd.bos.schedule.api;

import java.util.Date;

public class PlanInfo {

    private String jobId;
    private Date startTime;
    private Date endTime;
    private String repeatType;
    private String days;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    public void setDays(String days) {
        this.days = days;
    }

    @Override
    public String toString() {
        return "job " + jobId + " from " + startTime + " to " + endTime + " repeat " + repeatType + " days " + days;
    }
}
