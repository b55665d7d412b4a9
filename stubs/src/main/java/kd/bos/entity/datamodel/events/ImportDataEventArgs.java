// Stand-in of the host platform (not the platform): rows were imported into the form; a plug-in may cancel the import.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int startRow, int endRow, List<String> messages) {
        cancelMessages.addAll(messages);
    }
}
