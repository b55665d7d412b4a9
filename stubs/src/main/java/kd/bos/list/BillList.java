// Stand-in of the host platform (not the platform): the list control of a list view: its columns, rows and selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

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

    /** Selects the rows again, as after a refresh. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        setSelectedRows(rows);
        List<Object> pks = new ArrayList<>();
        rows.forEach(row -> pks.add(row.getPrimaryKeyValue()));
        FormView.emit("rows selected: " + pks);
    }

    /** The row the user clicked last: the last one selected. */
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    /** Brings the list's page to the front; the shell shows one page. */
    public void activeView(String pageId) {
    }

    public void refresh() {
        FormView.emit("list refreshed");
    }

    /** The columns of the metadata's listcolumns; a reference's sub-field ("material.number") shows under the reference. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (String key : entityType.getListColumns()) {
            String head = key.split("\\.")[0];
            fields.add(new ListField(key, entityType.findProperty(entityType.getEntries().containsKey(head) ? key : head)));
        }
        return fields;
    }

    /** The records the list shows: the list plug-ins hear setFilter, then the filters and order they leave are applied. */
    public List<DynamicObject> getRows() {
        QFilter[] opened = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().all();
        SetFilterEvent event = new SetFilterEvent(new ArrayList<>(Arrays.asList(opened)));
        ((FormView) view).fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        List<DynamicObject> rows = ORM.load(entityType, event.getQFilters().toArray(new QFilter[0]));
        if (event.getOrderBy() != null) {
            rows.sort(ORM.order(event.getOrderBy(), DynamicObject::get));
        }
        return rows;
    }
}
