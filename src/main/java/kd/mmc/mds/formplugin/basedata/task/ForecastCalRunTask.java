package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;

/**
 * One batch of the forecast calculation's batch path: the calculation of CalculateDataSetHandler for the given
 * materials. The source is params' "source" (a delivery query scheme) or the source data "pkList" weighted by the
 * version shares "relations"; the target is "preData". The caller has already cleared the target when the change way
 * is "0", so a batch replaces the target rows of its materials and date nodes only.
 */
public class ForecastCalRunTask implements Callable<Object> {

    private final List<String> materialIds;
    private final Map<String, Object> params;
    private final DynamicObject forecastCalPlan;

    public ForecastCalRunTask(List<String> materialIds, Map<String, Object> params, DynamicObject forecastCalPlan) {
        this.materialIds = materialIds;
        this.params = params;
        this.forecastCalPlan = forecastCalPlan;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call() {
        String sourceType = forecastCalPlan.getString("sourcetype");
        List<Map<String, Object>> rows = "mds_deliveryqueryset".equals(sourceType)
                ? CalculateDataSetHandler.sourceRows(sourceType, (DynamicObject) params.get("source"))
                : CalculateDataSetHandler.versionRows((List<String>) params.get("pkList"),
                        (Map<Long, BigDecimal>) params.get("relations"));
        CalculateDataSetHandler.write(((DynamicObject) params.get("preData")).getPkValue(), rows, materialIds,
                CalculateDataSetHandler.outlookDate(forecastCalPlan), false);
        return materialIds.size();
    }
}
