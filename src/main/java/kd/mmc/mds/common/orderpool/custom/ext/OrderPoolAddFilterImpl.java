package kd.mmc.mds.common.orderpool.custom.ext;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The default extension of the order pool's source bill list: it adds no filter.
 */
public class OrderPoolAddFilterImpl implements IOrderPoolAddFilter {

    @Override
    public List<QFilter> getOrderListFilter() {
        return Collections.emptyList();
    }
}
