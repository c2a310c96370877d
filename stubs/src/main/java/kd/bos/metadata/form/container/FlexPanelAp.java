// Stand-in for the platform's designer flex panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Object> {
}
