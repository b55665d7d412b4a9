package kd.mmc.mds.common.util;

/**
 * The calculation utility under the name the plan calculation and the order pool use: the statuses, locks and
 * schedule settings of {@link ForecastCalUtil}, with the kinds of plan calculation.
 */
public class CalcuColumns extends ForecastCalUtil {

    /**
     * The kinds of plan calculation; a plan calculation job's tasktype is the ordinal.
     */
    public enum Caltype {
        /** Demand plan calculation (mds_rplancal). */
        XQJH_CAL,
        /** Forecast plan calculation (mds_pdcc). */
        YCJH_CAL
    }
}
