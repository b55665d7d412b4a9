// Stand-in of the host platform (not the platform): the store of plans.
package kd.bos.schedule.api;

public interface ScheduleDao {

    void disableSchedule(String planId);

    boolean existed(String planId);
}
