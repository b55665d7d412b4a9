// Stand-in of the host platform (not the platform): a column of a list and the field it shows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {

    private final String fieldName;
    private final IDataEntityProperty srcFieldProp;

    public ListField(String fieldName, IDataEntityProperty srcFieldProp) {
        this.fieldName = fieldName;
        this.srcFieldProp = srcFieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }
}
