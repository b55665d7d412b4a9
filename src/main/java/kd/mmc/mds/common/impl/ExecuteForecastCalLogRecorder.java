package kd.mmc.mds.common.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;

/**
 * The step log of a run on the execlogeentry of the scheme that runs it (mds_forecastcal). A failed step takes the
 * bill's error text; the bill is saved at each step so that its text (an error or a warning) stays on it. The scheme
 * is saved by the caller.
 */
public class ExecuteForecastCalLogRecorder implements IMDSExecuteLogRecorder {

    private static final String LOG_ENTRY = "execlogeentry";

    private final ORM orm;
    private final DynamicObject scheme;
    private final String errorField;

    public ExecuteForecastCalLogRecorder(ORM orm, DynamicObject forecastCal) {
        this(orm, forecastCal, "runninglog");
    }

    /**
     * A recorder on a scheme of another entity, whose bills hold their error text in errorField.
     */
    protected ExecuteForecastCalLogRecorder(ORM orm, DynamicObject scheme, String errorField) {
        this.orm = orm;
        this.scheme = scheme;
        this.errorField = errorField;
    }

    @Override
    public void initMDSRunLog() {
        scheme.getDynamicObjectCollection(LOG_ENTRY).clear();
    }

    @Override
    public void createStepLog(int stepIndex, String message, long startTimeMillis, DynamicObject bill, boolean success) {
        DynamicObject step = orm.newDynamicObject(scheme.getDynamicObjectType().getName() + "." + LOG_ENTRY);
        step.set("entrystepseq", stepIndex);
        step.set("entrydetailmsg", message);
        step.set("entryduration", (System.currentTimeMillis() - startTimeMillis) / 1000f);
        step.set("entrysuccess", success);
        if (!success) {
            step.set("entryerrormsg", bill.getString(errorField));
        }
        SaveServiceHelper.update(bill);
        scheme.getDynamicObjectCollection(LOG_ENTRY).add(step);
    }
}
