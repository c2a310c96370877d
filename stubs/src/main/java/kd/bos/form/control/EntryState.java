// Stand-in for the platform's grid selection state.
package kd.bos.form.control;

public class EntryState {
    private final AbstractGrid grid;

    EntryState(AbstractGrid grid) {
        this.grid = grid;
    }

    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }

    public int getFocusRow() {
        return grid.getModel().getEntryCurrentRowIndex(grid.getKey());
    }

    public String getFocusField() {
        return grid.getFocusField();
    }

    /**
     * Only logs here, while the platform selects or clears all rows on the client.
     */
    public void setSelectAllRows(boolean selectAll) {
        kd.bos.host.Session.log("control " + grid.getKey() + " selectAllRows " + selectAll);
    }
}
