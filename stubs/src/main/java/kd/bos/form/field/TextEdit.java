// Stand-in for the platform's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** The button of the field: its clicks go to the listener like a control click. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
