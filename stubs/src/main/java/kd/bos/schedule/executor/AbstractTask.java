// Stand-in of the host platform (not the platform): the base of a scheduled task; the host calls execute with the
// job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext context, Map<String, Object> params);
}
