// Stand-in for the platform's multi-select drop-down field editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
