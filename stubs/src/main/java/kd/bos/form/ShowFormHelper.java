// Stand-in of the host platform (not the platform): show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean lookUp, int style) {
        return createShowListForm(entity, lookUp, style, true);
    }

    /** The list of an entity's records; a look-up list opens as a dialog to pick rows from. */
    public static ListShowParameter createShowListForm(String entity, boolean lookUp, int style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        if (lookUp) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        return parameter;
    }
}
