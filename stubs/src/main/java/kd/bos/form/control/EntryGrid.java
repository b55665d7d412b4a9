// Stand-in of the host platform (not the platform): the grid of an entry; the shell's "select" sets its selection.
// Its rows are bound (its bind listeners hear it) when the view updates the entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] rows) {
        this.selectRows = rows;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void bindData() {
        bindListeners.forEach(l -> l.entryGridBindData(new EntryGridBindDataEvent(this)));
    }
}
