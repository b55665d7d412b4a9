package kd.mmc.mds.common.orderpool.custom.ext;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Extension point MDS_ORDER_POOL_EXT_FILTER of the order pool: filters that narrow the list of source bills fetched by
 * hand.
 */
public interface IOrderPoolAddFilter {

    /**
     * The filters ANDed onto the list of source bills; null or empty adds none.
     */
    List<QFilter> getOrderListFilter();
}
