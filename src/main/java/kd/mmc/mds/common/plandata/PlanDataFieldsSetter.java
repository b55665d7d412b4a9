package kd.mmc.mds.common.plandata;

import java.util.List;

import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;

/**
 * The fields of plan data rows by version type.
 */
public class PlanDataFieldsSetter {

    /**
     * The entry fields that identify a plan data row for its history. The forecast data (mds_data) that the history
     * is read from keeps its quantities per material, so in every version type a row is identified by its material.
     */
    public static List<String> getHisDataKey(String verType) {
        return List.of(CalculateDataSetHandler.MATERIAL);
    }
}
