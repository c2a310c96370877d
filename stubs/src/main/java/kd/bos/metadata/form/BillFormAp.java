// Stand-in for the platform's designer form root of a bill.
package kd.bos.metadata.form;

public class BillFormAp extends ContainerAp<Object> {
}
