// Stand-in of the host platform (not the platform): the grid of a tree entry; it folds and unfolds its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillView;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        ((IClientViewProxy) view.getService(IClientViewProxy.class)).invokeControlMethod(key, "setCollapse", collapse);
    }

    /** The editors of the entry's fields (its columns). */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntryType entry = ((BillView) view).getModel().getType().getEntries().get(key);
        for (IDataEntityProperty property : entry.getProperties()) {
            if (!List.of("id", "seq", "pid").contains(property.getName())) {
                edits.add(view.getControl(property.getName()));
            }
        }
        return edits;
    }
}
