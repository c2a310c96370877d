// Stand-in for the platform's designer entry grid: its key is the entry key, its fields name it as parent.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
}
