package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.MDSCacheManager;

/**
 * One batch of the plan calculation's batch path: the calculation of CalculateDataSetHandler for the given materials.
 * The source is params' "SOURCES": for a setoff scheme ("INTYPE" mds_setoffsetting) the scheme and the setoff version
 * or null, else the source data weighted by the version shares "RATS". With "ISQUOTA" (set for demand plans only, so
 * the kind of calculation needs no more) the rows are split by the quotas cached in region basecalcrun_quota. The
 * target is "destVrdsId"; the caller has already cleared it when the change way is "0", so a batch replaces the target
 * rows of its materials and date nodes only.
 */
public class BaseCalcRunTask implements Callable<Object> {

    private final List<String> materialIds;
    private final Map<String, Object> params;
    private final DynamicObject bill;

    public BaseCalcRunTask(List<String> materialIds, Map<String, Object> params, DynamicObject bill, int type) {
        this.materialIds = materialIds;
        this.params = params;
        this.bill = bill;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call() {
        Object[] sources = (Object[]) params.get("SOURCES");
        List<Map<String, Object>> rows = "mds_setoffsetting".equals(params.get("INTYPE"))
                ? CalculateDataSetHandler.setoffRows(sources[0], sources[1])
                : CalculateDataSetHandler.versionRows(Arrays.asList(sources), (Map<Long, BigDecimal>) params.get("RATS"));
        if (Boolean.TRUE.equals(params.get("ISQUOTA"))) {
            rows = CalculateDataSetHandler.splitByQuota(rows,
                    material -> JSON.parseArray(MDSCacheManager.getInst().getData("basecalcrun_quota", material)));
        }
        CalculateDataSetHandler.write(params.get("destVrdsId"), rows, materialIds, CalculateDataSetHandler.outlookDate(bill), false);
        return materialIds.size();
    }
}
