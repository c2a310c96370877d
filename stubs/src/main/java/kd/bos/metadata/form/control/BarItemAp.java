// Stand-in for the platform's designer toolbar item.
package kd.bos.metadata.form.control;

public class BarItemAp extends ButtonAp {
}
