// Stand-in of the host platform (not the platform): a query result held in memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    void close();

    boolean isEmpty();

    /** Keeps the rows for which "field op param" holds, the param read from the map by name. */
    DataSet filter(String expr, Map<String, Object> params);

    GroupbyDataSet groupBy(String[] fields);
}
