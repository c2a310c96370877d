// Stand-in for the platform's MessageBoxResult values.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, OK, Cancel
}
