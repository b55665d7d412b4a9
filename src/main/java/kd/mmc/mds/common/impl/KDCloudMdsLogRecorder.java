package kd.mmc.mds.common.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * The step log of a plan calculation run on its execution record (mds_planexec); the bills it calculates hold their
 * error text in runninglog_tag.
 */
public class KDCloudMdsLogRecorder extends ExecuteForecastCalLogRecorder {

    public KDCloudMdsLogRecorder(ORM orm, DynamicObject planExec) {
        super(orm, planExec, "runninglog_tag");
    }
}
