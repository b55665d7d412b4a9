// Stand-in of the host platform (not the platform): a quantity field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
