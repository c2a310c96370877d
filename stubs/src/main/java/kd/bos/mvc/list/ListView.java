// Stand-in for the platform's list view: opens a list form with the list plug-ins its metadata registers and
// those its show parameter adds (addCustPlugin), asks them for filters (setFilter) and a data provider, shows the
// rows without the columns hidden, and keeps the person's selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private String providerName = "";
    private TreeListModel treeModel;
    private final java.util.Set<String> hidden = new java.util.HashSet<>();

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected JSONArray pluginNames() {
        JSONArray names = new JSONArray();
        if (meta.getJSONArray("listPlugins") != null) {
            names.addAll(meta.getJSONArray("listPlugins"));
        }
        names.addAll(parameter.getCustPlugins());
        return names;
    }

    /** Hidden keys that are columns of the list leave its rows. */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        super.setVisible(visible, keys);
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    public String getEntityTypeId() {
        return getEntityId();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The tree of a tree list (a form whose metadata declares a "treeview" control): node clicks move its
     *  current node. Null for a plain list. */
    public TreeListModel getTreeModel() {
        JSONObject controls = meta.getJSONObject("controls");
        if (treeModel == null && controls != null && controls.containsKey("treeview")) {
            treeModel = new TreeListModel();
            ((TreeView) getControl("treeview")).addTreeNodeClickListener(treeModel);
        }
        return treeModel;
    }

    /** The tree's own node-click listener is registered anew with the plug-ins' listeners. */
    @Override
    public void beginRequest() {
        super.beginRequest();
        if (treeModel != null) {
            ((TreeView) getControl("treeview")).addTreeNodeClickListener(treeModel);
        }
    }

    @Override
    protected void bindData() {
        refresh();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Reloads the rows: setFilter, then beforeCreateListDataProvider, then the provider's data. The main-org
     *  filter is on the field the metadata names ("mainOrg"), for the current org. */
    @Override
    public void refresh() {
        getTreeModel();
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        String orgField = meta.getString("mainOrg");
        QFilter mainOrg = orgField == null ? null
                : new QFilter(orgField, "in", new ArrayList<>(Collections.singletonList(RequestContext.get().getOrgId())));
        SetFilterEvent e = new SetFilterEvent(this, filters, mainOrg);
        fireList(p -> p.setFilter(e));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        if (mainOrg != null) {
            all.add(mainOrg);
        }
        provider.setEntityId(getBillFormId());
        provider.setQFilters(all);
        provider.setOrderByExpr(e.getOrderBy());
        rows = new ArrayList<>(provider.getData(0, -1));
        providerName = provider.getClass() == ListDataProvider.class ? "" : " from " + provider.getClass().getSimpleName();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selection.isEmpty() ? null : selection.get(selection.size() - 1);
    }

    @Override
    public void clearSelection() {
        selection.clear();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selection;
    }

    /** A person selects rows: bill ids, or {"id": bill, "entry": entry row id} for an entry list. */
    public void select(JSONArray items) {
        selection.clear();
        for (Object item : items) {
            Object pk = item instanceof JSONObject ? ((JSONObject) item).get("id") : item;
            ListSelectedRow row = new ListSelectedRow(Store.key(pk));
            if (item instanceof JSONObject) {
                row.setEntryPrimaryKeyValue(Store.key(((JSONObject) item).get("entry")));
            }
            DynamicObject bill = Store.get(getBillFormId(), pk);
            row.setBillNo(bill == null ? null : bill.getString("billno"));
            row.setRowKey(selection.size());
            selection.add(row);
        }
    }

    /** A person clicks the list row at this index. */
    public void rowClick(int index) {
        rowClick(index, new int[]{index});
    }

    /** A person clicks the list row at this index with these rows selected (the clicked one among them). */
    public void rowClick(int index, int[] selected) {
        JSONArray pks = new JSONArray();
        for (int i : selected) {
            pks.add(rows.get(i).getPkValue());
        }
        select(pks);
        ListRowClickEvent e = new ListRowClickEvent(this, index, selection.get(selection.size() - 1), selection);
        fireList(p -> p.listRowClick(e));
    }

    /** A person clicks the link of a field on a list row: plug-ins may cancel, else the bill opens. */
    public void hyperLink(String field, int index) {
        hyperLink(field, index, null);
    }

    /** The link of an entry field of a list row: the plug-ins get the entry row's id (entryPk). */
    public void hyperLink(String field, int index, Object entryPk) {
        rowClick(index);
        if (entryPk != null) {
            kd.bos.form.events.EntryHyperLinkClickEvent e = new kd.bos.form.events.EntryHyperLinkClickEvent(this, field, index, Store.key(entryPk));
            fireList(p -> p.entryHyperLinkClick(e));
            return;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, field, index));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            Session.log("form shown: " + getBillFormId() + " (MainNewTabPage) pk=" + rows.get(index).getPkValue());
        }
    }

    /** Runs the operation on the selected bills in the store, then reloads the rows. */
    @Override
    protected OperationResult execute(String type, kd.bos.dataentity.OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(type, getBillFormId(), selection.getPrimaryKeyValues(), option);
        refresh();
        return result;
    }

    /** A list holds nothing to save: it closes without asking about unsaved changes. */
    @Override
    public void close() {
        model.setDataChanged(false);
        super.close();
    }

    @Override
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("rows: " + rows.size() + providerName);
        for (DynamicObject row : rows) {
            DynamicObject shown = Store.copy(row);
            hidden.forEach(key -> shown.getValues().remove(key));
            out.add("row " + FormView.fields(shown));
        }
        return out;
    }
}
