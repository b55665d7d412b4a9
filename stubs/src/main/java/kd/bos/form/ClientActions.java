// Stand-in of the host platform (not the platform): builds client actions; here the back colour of entry rows.
package kd.bos.form;

import java.util.Arrays;

public class ClientActions {

    public static RowStyleBuilder createRowStyleBuilder() {
        return new RowStyleBuilder();
    }

    /** The style of rows: the rows (each once, in order) and their back colour. */
    public static class RowStyleBuilder {

        private int[] rows = new int[0];
        private String backColor;

        public RowStyleBuilder setRows(int[] rows) {
            this.rows = Arrays.stream(rows).distinct().sorted().toArray();
            return this;
        }

        public RowStyleBuilder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public RowStyleBuilder buildStyle() {
            return this;
        }

        public RowStyleBuilder build() {
            return this;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            proxy.invokeControlMethod(key, "setRowBackColor", Arrays.toString(rows), backColor);
        }
    }
}
