// Stand-in of the host platform (not the platform): the status of a bill (A saved, B submitted, C audited).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BillStatusProp extends ComboProp {

    public BillStatusProp() {
        setItems("A=暂存,B=已提交,C=已审核");
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return "A";
    }
}
