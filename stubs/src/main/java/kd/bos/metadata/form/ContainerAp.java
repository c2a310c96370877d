// Stand-in for the platform's designer container (a control that holds others).
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {
}
