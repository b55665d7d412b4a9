// Stand-in of the host platform (not the platform): the data model of a bill view.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.FormView;

public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType type, FormView view) {
        super(type, args -> view.fire(p -> p.propertyChanged(args)), FormView::emit);
    }
}
