// Stand-in of the host platform (not the platform): the view of a bill form. Opening it fires the platform's events in
// order; its operations save, submit, audit, unaudit, delete, refresh and edit entries as the platform does, but for
// those that the form's metadata lists under "donothing" (its plug-ins do their work) or "statusonly" (they store only
// the bill status).
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.mvc.FormView;
import kd.bos.orm.ORM;

public class BillView extends FormView {

    private final MainEntityType type;
    private final BillModel model;
    private String activeEntry;

    public BillView(MainEntityType type, BillShowParameter parameter) {
        super(parameter);
        this.type = type;
        this.model = new BillModel(type, this);
        type.getPlugins().forEach(this::addPlugin);
    }

    /** Opens the form: registerListener, then createNewData/afterCreateNewData or the load, then the binding events. */
    public void open(Object pk) {
        fire(p -> p.registerListener(new EventObject(this)));
        if (pk == null) {
            BizDataEventArgs args = new BizDataEventArgs(this);
            fire(p -> p.createNewData(args));
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) args.getDataEntity());
            } else {
                model.createNewData();
            }
            fire(p -> p.afterCreateNewData(new EventObject(model)));
            bind();
        } else {
            load(pk);
        }
    }

    public void load(Object pk) {
        if (!model.load(pk)) {
            throw new IllegalArgumentException("no " + type.getName() + " record " + pk);
        }
        bind();
    }

    private void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /**
     * The form id is always the entity's name in this stub, while on the platform a form's id and
     * its entity's id may differ.
     */
    public String getFormId() {
        return type.getName();
    }

    public String getEntityId() {
        return type.getName();
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    /** The entry that the entry operations act on: the one last selected or focused, else the first. */
    public String getActiveEntry() {
        return activeEntry != null ? activeEntry : type.getEntries().keySet().stream().findFirst().orElse(null);
    }

    public void setActiveEntry(String entry) {
        this.activeEntry = entry;
    }

    @Override
    protected Control createControl(String key) {
        EntryType entry = type.getEntries().get(key);
        if (entry != null) {
            return entry.isTree() ? new TreeEntryGrid() : new EntryGrid();
        }
        IDataEntityProperty prop = type.findProperty(key);
        if (prop instanceof BasedataProp) {
            return "bd_material".equals(((BasedataProp) prop).getBaseEntityId()) ? new MaterielEdit() : new BasedataEdit();
        }
        if (prop instanceof DecimalProp) {
            return new QtyEdit();
        }
        return prop != null ? new FieldEdit() : new Container();
    }

    /**
     * No validators run here: submit, audit and unaudit set the status and save whatever status
     * the bill has, unlike the platform, which validates a bill before it operates on it.
     */
    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        if (type.getStatusOnlyOperations().containsKey(operateKey)) {
            return storeStatus(type.getStatusOnlyOperations().get(operateKey));
        }
        if (type.getDoNothingOperations().contains(operateKey)) {
            return current();
        }
        switch (operateKey) {
            case "submit":
                return saveWithStatus("B");
            case "audit":
                return saveWithStatus("C");
            case "unaudit":
                return saveWithStatus("A");
            case "save":
                return saveWithStatus(null);
            case "delete":
                ORM.delete(type, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", data.getPkValue())});
                return OperationResult.success(List.of(data.getPkValue()));
            case "refresh":
                if (isSaved()) {
                    load(data.getPkValue());
                }
                return current();
            case "newentry":
                model.createNewEntryRow(getActiveEntry());
                return current();
            case "insertentry":
                String entry = getActiveEntry();
                model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry)));
                return current();
            case "deleteentry":
                EntryGrid grid = getControl(getActiveEntry());
                int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {model.getEntryCurrentRowIndex(getActiveEntry())};
                model.deleteEntryRows(getActiveEntry(), rows);
                grid.setSelectRows(new int[0]);
                return current();
            default:
                return current();
        }
    }

    private OperationResult saveWithStatus(String status) {
        DynamicObject data = model.getDataEntity();
        IDataEntityProperty statusProp = statusProperty();
        if (status != null && statusProp != null) {
            data.set(statusProp.getName(), status);
        }
        ORM.save(data);
        model.setDataChanged(false);
        return current();
    }

    /** Sets the bill status and writes it alone, leaving the stored rows as they are. */
    private OperationResult storeStatus(String status) {
        DynamicObject data = model.getDataEntity();
        IDataEntityProperty statusProp = statusProperty();
        if (statusProp != null) {
            data.set(statusProp.getName(), status);
            DB.update("update " + type.getTable() + " set " + ((DynamicProperty) statusProp).getAlias() + " = ? where fid = ?", status, data.getPkValue());
        }
        return current();
    }

    private IDataEntityProperty statusProperty() {
        return type.getProperties().stream().filter(p -> p instanceof BillStatusProp).findFirst().orElse(null);
    }

    private boolean isSaved() {
        Object pk = model.getDataEntity().getPkValue();
        return pk != null && !"".equals(pk) && !(pk instanceof Number && ((Number) pk).longValue() == 0);
    }

    private OperationResult current() {
        List<Object> pks = new ArrayList<>();
        if (isSaved()) {
            pks.add(model.getDataEntity().getPkValue());
        }
        return OperationResult.success(pks);
    }
}
