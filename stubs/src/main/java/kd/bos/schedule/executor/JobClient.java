// Stand-in of the host platform (not the platform): dispatches a job to run now.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.server.ScheduleStore;

public class JobClient {

    public static void dispatch(JobInfo job) {
        ScheduleStore.get().dispatch(job);
    }
}
