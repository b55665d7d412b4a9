// Stand-in of the host platform (not the platform): whether a form is opened to add, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
