// Stand-in for the platform's MessageBoxOptions values.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
