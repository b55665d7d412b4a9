// Stand-in of the host platform (not the platform): a filter as rows of field, operator and value that must all hold;
// a data source keeps it as JSON ({"rows": [{"field": "billno", "operator": "like", "value": "SO%"}]}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    public static class Row {
        public String field;
        public String operator;
        public Object value;
    }

    public List<Row> rows = new ArrayList<>();
    private String filter;

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
