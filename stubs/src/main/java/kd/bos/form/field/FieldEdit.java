// Stand-in for the platform's field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.Session;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    /**
     * Only logs here, while the platform marks the field as required on the client.
     */
    public void setMustInput(boolean mustInput) {
        Session.log("must input " + key + ": " + mustInput);
    }
}
