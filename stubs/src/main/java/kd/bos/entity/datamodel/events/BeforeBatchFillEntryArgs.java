// Stand-in for the platform's batch fill of an entry: the predicate decides, per row and field, which cells
// are filled; plug-ins narrow it in beforeBatchFillEntry.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {
    private final String entryKey;
    private Predicate<RowItem> predicate = r -> true;

    public BeforeBatchFillEntryArgs(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Predicate<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowItem> predicate) {
        this.predicate = predicate;
    }

    public static class RowItem {
        private final int row;
        private final IDataEntityProperty selProp;

        public RowItem(int row, IDataEntityProperty selProp) {
            this.row = row;
            this.selProp = selProp;
        }

        public int getRow() {
            return row;
        }

        public IDataEntityProperty getSelProp() {
            return selProp;
        }
    }
}
