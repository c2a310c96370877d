// Stand-in for the platform's list row click: the clicked row and the selection.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RowClickEvent;

public class ListRowClickEvent extends RowClickEvent {
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(Object source, int row, ListSelectedRow current, ListSelectedRowCollection selected) {
        super(source, row);
        this.currentListSelectedRow = current;
        this.listSelectedRowCollection = selected;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
