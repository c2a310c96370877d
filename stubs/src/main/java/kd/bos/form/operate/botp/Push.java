// Stand-in for the platform's push operation (creates target bills from this one).
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

public class Push extends FormOperate {
}
