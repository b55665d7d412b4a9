package kd.mmc.mds.common.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The scheduled job of a snapshot: takes the snapshot with the settings it was created with.
 */
public class FastPhotoTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> params) {
        FastPhotoUtils.runFastPhotoImediatly(params);
    }
}
