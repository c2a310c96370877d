// Stand-in for the platform's bill list control: the rows the person selected on its list view. On a dynamic
// form it is a list of the bill the form metadata names ("lists": {"billlistap": "pur_order"}): it shows the
// stored bills that pass its filter parameter, and a bill-number link opens that bill, calling the form back
// (action id = the control key) when the bill closes.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;

public class BillList extends AbstractGrid {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private boolean selectedAll;
    private List<DynamicObject> rows = new ArrayList<>();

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

    public FilterParameter getQueryFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
    }

    /** The bill the list shows (stand-in: from the form metadata). */
    public String getBillFormId() {
        JSONObject lists = Metadata.form(view.getFormId()).getJSONObject("lists");
        return lists == null ? null : lists.getString(key);
    }

    /** Loads the rows that pass the filter parameter and shows them (and the selection). */
    public void refreshData() {
        ListDataProvider provider = new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filterParameter.getQFilters());
        rows = new ArrayList<>(provider.getData(0, -1));
        selection.clear();
        for (DynamicObject row : selectedAll ? rows : new ArrayList<DynamicObject>()) {
            selection.add(new ListSelectedRow(row.getPkValue()));
        }
        Session.log(key + " rows: " + rows.size() + (selectedAll ? ", all selected" : ""));
        for (DynamicObject row : rows) {
            Session.log(key + " row " + FormView.fields(row));
        }
    }

    @Override
    public void hyperLinkClick(String fieldName, int row) {
        if (view instanceof IListView || row >= rows.size()) {
            super.hyperLinkClick(fieldName, row);
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(rows.get(row).getPkValue());
        bill.setStatus(OperationStatus.VIEW);
        bill.setCloseCallBack(new CloseCallBack((IFormPlugin) null, key));
        view.showForm(bill);
    }
}
