// Stand-in for the platform's ConfirmTypes values.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
