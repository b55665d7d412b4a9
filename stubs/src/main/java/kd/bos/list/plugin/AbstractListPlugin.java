// Stand-in of the host platform (not the platform): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** The list is about to load its rows with the event's filters and order. */
    public void setFilter(SetFilterEvent e) {
    }
}
