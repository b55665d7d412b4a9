// Stand-in of the host platform (not the platform): a control of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
