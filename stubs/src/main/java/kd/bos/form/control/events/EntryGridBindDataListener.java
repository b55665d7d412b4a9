// Stand-in of the host platform (not the platform): hears an entry grid bind its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
