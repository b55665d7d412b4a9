// Stand-in of the host platform (not the platform): a panel or tab holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
