// Stand-in for the host platform's class: an entry column of row buttons.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
