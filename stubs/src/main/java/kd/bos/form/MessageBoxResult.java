// Stand-in for the host platform's enum: the button that closed a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
