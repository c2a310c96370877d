// Stand-in for the platform's copy operation.
package kd.bos.form.operate;

public class Copy extends FormOperate {
}
