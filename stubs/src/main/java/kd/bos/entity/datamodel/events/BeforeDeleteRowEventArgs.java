// Stand-in for the platform's event before entry rows are deleted: a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    /** Variables of the delete: "entryProp.name" is the entry key. */
    public java.util.Map<String, Object> getVarMap() {
        return java.util.Collections.singletonMap("entryProp.name", entryProp.getName());
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
