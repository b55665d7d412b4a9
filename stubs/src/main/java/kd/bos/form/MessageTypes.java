// Stand-in of the host platform (not the platform): the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
