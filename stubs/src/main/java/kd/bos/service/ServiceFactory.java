// Stand-in of the host platform (not the platform): gives a service by its interface (the schedule manager here).
package kd.bos.service;

import kd.bos.schedule.server.ScheduleStore;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        return type.isInstance(ScheduleStore.get()) ? ScheduleStore.get() : null;
    }
}
