// Stand-in for the platform's grid base: selection, current row and row-click and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    protected int[] selectRows = new int[0];
    private String focusField;
    protected final List<RowClickEventListener> rowClickListeners = listeners();
    protected final List<HyperLinkClickListener> hyperLinkListeners = listeners();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int row, boolean focus) {
        selectRows(new int[]{row}, focus ? row : getModel().getEntryCurrentRowIndex(key));
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    /** The column of the focused cell (stand-in: set by a select step with "field"). */
    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public String getFocusField() {
        return focusField;
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        kd.bos.host.Session.log("control " + key + " setCellStyle " + styles);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A person clicks a row: it becomes the selected and current row, and the row-click listeners are told. */
    public void rowClick(int row) {
        rowClick(row, new int[]{row});
    }

    /** A person clicks a row while others stay selected (ctrl-click): the rows become the selection. */
    public void rowClick(int row, int[] selected) {
        selectRows(selected, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A person clicks the link of a field on a row: the row becomes the current row. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
