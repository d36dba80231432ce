// Stand-in for the host platform's class: a toolbar button of a form's layout.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {
}
