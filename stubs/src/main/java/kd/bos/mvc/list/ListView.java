// Stand-in of the host platform (not the platform): the view of a list (control "billlistap"). Its operations act on
// the selected rows: delete, submit, audit and unaudit as the platform does, any other key succeeds with them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    private final MainEntityType type;

    public ListView(MainEntityType type, ListShowParameter parameter) {
        super(parameter);
        this.type = type;
        parameter.setBillFormId(type.getName());
        type.getListPlugins().forEach(this::addPlugin);
    }

    public void open() {
        fire(p -> p.registerListener(new EventObject(this)));
    }

    public MainEntityType getEntityType() {
        return type;
    }

    /**
     * Gives null in this stub, while the platform's list view has a data model.
     */
    @Override
    public IDataModel getModel() {
        return null;
    }

    /** Updating a list view refreshes its list. */
    @Override
    public void updateView() {
        ((BillList) getControl("billlistap")).refresh();
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(type) : new Container();
    }

    /**
     * The option is ignored and no validators run: submit, audit and unaudit set the status on
     * each selected record whatever status it had.
     */
    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        BillList list = getControl("billlistap");
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : list.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        String status = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "unaudit".equals(operateKey) ? "A" : null;
        if ("delete".equals(operateKey)) {
            ORM.delete(type, new QFilter[] {new QFilter("id", "in", pks)});
        } else if ("refresh".equals(operateKey)) {
            list.refresh();
        } else if (status != null) {
            for (Object pk : pks) {
                DynamicObject obj = ORM.loadById(type, pk);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof BillStatusProp) {
                        obj.set(p.getName(), status);
                    }
                }
                ORM.save(obj);
            }
        }
        return OperationResult.success(pks);
    }
}
