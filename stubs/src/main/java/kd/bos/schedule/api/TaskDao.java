// Stand-in of the host platform (not the platform): the store of the runs (tasks) of plans.
package kd.bos.schedule.api;

public interface TaskDao {

    void deleteTaskByScheduleId(String planId);
}
