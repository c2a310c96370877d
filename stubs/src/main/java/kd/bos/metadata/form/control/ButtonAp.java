// Stand-in for the platform's designer Button control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Object> {
}
