// Stand-in of the host platform (not the platform): the list control of a list view: its rows and selection.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;
import kd.bos.orm.ORM;

public class BillList extends Control {

    private final MainEntityType entityType;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
    }

    public void refresh() {
        FormView.emit("list refreshed");
    }

    /** The records the list shows, through the filters it was opened with. */
    public List<DynamicObject> getRows() {
        return ORM.load(entityType, ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().all());
    }
}
