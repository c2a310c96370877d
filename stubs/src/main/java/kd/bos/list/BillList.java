// Stand-in for the platform's bill list control: the rows the person selected on its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : selection;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void refresh() {
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }
}
