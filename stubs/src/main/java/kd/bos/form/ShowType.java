// Stand-in of the host platform (not the platform): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal
}
