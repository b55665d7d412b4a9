package kd.mmc.mds.common.orderpool.task;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.orderpool.util.OrderPoolGetSettingUtils;

/**
 * The scheduled fetch of the order pool: fetches the orders with the settings of its job (schemeid), as fetching now
 * does.
 */
public class OrderPoolGetOrderTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(OrderPoolGetOrderTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) {
        Set<Long> successIds = new LinkedHashSet<>();
        Map<Long, String> errors = new LinkedHashMap<>();
        OrderPoolGetSettingUtils.getOrders(BusinessDataServiceHelper.loadSingle(params.get("schemeid"), "mds_orderpoolsetdata"),
                successIds, errors);
        log.info("order pool fetched: " + successIds + ", failed: " + errors);
    }
}
