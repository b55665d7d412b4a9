// Stand-in of the host platform (not the platform): hears that a value was picked in an F7 list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
