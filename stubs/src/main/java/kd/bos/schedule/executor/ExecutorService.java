// Stand-in of the host platform (not the platform): the schedule's executor; its object factory (itself here) gives
// the stores of plans and tasks.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.server.ScheduleStore;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ExecutorService getObjectFactory() {
        return this;
    }

    public ScheduleDao getScheduleDao() {
        return ScheduleStore.get();
    }

    public TaskDao getTaskDao() {
        return ScheduleStore.get();
    }
}
