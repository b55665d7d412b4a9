// Stand-in of the host platform (not the platform): the grid of an entry; the shell's "select" sets its selection.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] rows) {
        this.selectRows = rows;
    }
}
