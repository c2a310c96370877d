// Stand-in for the platform's event after all rows of an entry are deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteEntryEventArgs extends EventObject {
    private final EntryProp entryProp;

    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        super(entryProp);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
