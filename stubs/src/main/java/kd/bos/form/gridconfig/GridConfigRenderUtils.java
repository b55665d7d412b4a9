// Stand-in of the host platform (not the platform): lays out an entry grid's columns in the given order.
package kd.bos.form.gridconfig;

import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class GridConfigRenderUtils {

    public static void renderGridConfig(IFormView view, String entryKey, List<GridConfigurationRow> columns) {
        ((IClientViewProxy) view.getService(IClientViewProxy.class)).invokeControlMethod(entryKey, "columns",
                columns.stream().map(GridConfigurationRow::getFieldKey).toList());
    }
}
