package kd.mmc.mds.common.itf;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The step log of a calculation run, kept on the record that runs it.
 */
public interface IMDSExecuteLogRecorder {

    /**
     * Starts the run's log: the steps of the earlier run are cleared.
     */
    void initMDSRunLog();

    /**
     * Adds the numbered step that started at the given time; a failed step also records the error text of the bill
     * being calculated.
     */
    void createStepLog(int stepIndex, String message, long startTimeMillis, DynamicObject bill, boolean success);
}
