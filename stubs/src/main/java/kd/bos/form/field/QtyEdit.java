// Stand-in of the host platform (not the platform): the editor of a quantity field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.FormView;

public class QtyEdit extends FieldEdit {

    public void setCaption(LocaleString caption) {
        ((FormView) view).setCaption(key, caption.getLocaleValue());
    }
}
