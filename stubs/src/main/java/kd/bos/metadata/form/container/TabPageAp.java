// Stand-in for the platform's designer tab page.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Object> {
}
