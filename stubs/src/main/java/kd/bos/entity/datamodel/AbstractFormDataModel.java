// Stand-in for the platform's form data model: holds the form's data object, finds which entry a field lives in (a
// sub-entry is read under the current row of its entry), converts ids of base-data fields to the stored objects (a
// multi-base-data field to its rows), and tells the plug-ins of field changes (outside beginInit/endInit) and of
// added and deleted rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final MainEntityType type;
    protected DynamicObject data;
    protected final List<IFormPlugin> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initCount;
    private boolean dataChanged;
    /** The fields (or entries) set since the data last counted as unchanged, while only field sets changed it. */
    private final java.util.Set<String> changedFields = new java.util.HashSet<>();

    protected AbstractFormDataModel(String entityKey) {
        this.type = Metadata.entityType(entityKey);
        this.data = new DynamicObject(type);
    }

    /** The plug-ins told of changes (stand-in: set by the view). */
    public List<IFormPlugin> getListeners() {
        return listeners;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored in this stub and the same object comes back either way,
     * whereas in the platform the flag decides whether the entry rows are included in the returned
     * data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** Puts a data object in the model (stand-in: the view loads bills with it). The form keeps one data object and
     *  its entry collections, which plug-ins may hold from registerListener on: the new values go into them. */
    public void setDataEntity(DynamicObject data) {
        if (this.data == null || this.data == data || this.data.getDynamicObjectType() != data.getDynamicObjectType()) {
            this.data = data;
        } else {
            Map<String, Object> old = new HashMap<>(this.data.getValues());
            this.data.getValues().clear();
            for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
                Object v = e.getValue();
                Object kept = old.get(e.getKey());
                if (v instanceof DynamicObjectCollection && kept instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) kept).getDynamicObjectType() == ((DynamicObjectCollection) v).getDynamicObjectType()) {
                    ((DynamicObjectCollection) kept).clear();
                    ((DynamicObjectCollection) v).forEach(((DynamicObjectCollection) kept)::add);
                    v = kept;
                }
                this.data.set(e.getKey(), v);
            }
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection && !this.data.getValues().containsKey(e.getKey())) {
                    // an entry the new data has no rows for: the held collection stays, emptied
                    ((DynamicObjectCollection) e.getValue()).clear();
                    this.data.set(e.getKey(), e.getValue());
                }
            }
        }
        currentRows.clear();
        dataChanged = false;
        changedFields.clear();
    }

    @Override
    public void createNewData() {
        BizDataEventArgs e = new BizDataEventArgs(this);
        for (IFormPlugin p : new ArrayList<>(listeners)) {
            p.createNewData(e);
        }
        setDataEntity(e.getDataEntity() instanceof DynamicObject ? (DynamicObject) e.getDataEntity() : new DynamicObject(type));
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !data.getValues().containsKey(p.getName())) {
                Object def = ((DynamicProperty) p).getDefaultValue();
                if (def != null) {
                    data.set(p.getName(), def);
                }
            }
        }
        dataChanged = true;
        changedFields.clear();
    }

    /** The entry key a field lives in, or null for a header field. */
    public String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return p.getName();
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                for (IDataEntityProperty s : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (s instanceof EntryProp && ((EntryProp) s).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                        return s.getName();
                    }
                }
            }
        }
        if (data.getValues().containsKey(name)) {
            return null;
        }
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.getValues().containsKey(name)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    /** The property of a field: the declared one, or an untyped one. */
    public IDataEntityProperty property(String name) {
        String entry = entryOf(name);
        IDataEntityProperty p = entry == null ? type.getProperty(name)
                : getEntryEntity(entry).getDynamicObjectType().getProperty(name);
        return p != null ? p : new DynamicProperty(name, null, null, name);
    }

    private DynamicObject target(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return getValue(name, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject t = target(name, row);
        return t == null ? null : t.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(entryOf(name), name, value, row);
    }

    /** Sets a field of the header (entry null) or of a row of the entry. */
    private void setValue(String entry, String name, Object value, int row) {
        DynamicObject t = entry == null ? data : getEntryRowEntity(entry, row);
        if (t == null) {
            return;
        }
        IDataEntityProperty p = entry == null ? property(name) : getEntryEntity(entry).getDynamicObjectType().getProperty(name);
        p = p != null ? p : new DynamicProperty(name, null, null, name);
        String ref = ((DynamicProperty) p).getRefEntity();
        if (p instanceof MulBasedataProp) {
            value = ((MulBasedataProp) p).rows(t, value);
        } else if (ref != null && value != null && !(value instanceof DynamicObject)) {
            value = Query.match(value, "is null", null) || Objects.equals(Store.key(value), 0L)
                    ? null : Store.copy(Store.get(ref, value));
        }
        Object old = t.get(name);
        t.set(name, value);
        Object now = t.get(name);
        if (Query.match(old, "=", now) && (old == null) == (now == null)) {
            return;
        }
        if (!dataChanged || !changedFields.isEmpty()) {
            changedFields.add(entry == null ? name : entry);
        }
        dataChanged = true;
        if (initCount == 0) {
            PropertyChangedArgs e = new PropertyChangedArgs(p,
                    new ChangeData[]{new ChangeData(t, entry == null ? 0 : row, old, now)});
            for (IFormPlugin plugin : new ArrayList<>(listeners)) {
                plugin.propertyChanged(e);
            }
        }
    }

    @Override
    public void setItemValueByID(String name, Object pk) {
        setValue(name, pk);
    }

    @Override
    public void setItemValueByID(String name, Object pk, int row) {
        setValue(name, pk, row);
    }

    @Override
    public void setItemValueByNumber(String name, String number) {
        setItemValueByNumber(name, number, 0);
    }

    @Override
    public void setItemValueByNumber(String name, String number, int row) {
        String ref = ((DynamicProperty) property(name)).getRefEntity();
        Object pk = null;
        for (DynamicObject obj : Store.all(ref)) {
            if (number != null && number.equals(obj.getString("number"))) {
                pk = obj.getPkValue();
            }
        }
        setValue(name, pk, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) == null) {
            String parent = entryOf(entryKey);
            IDataEntityProperty sub = parent == null ? null : getEntryEntity(parent).getDynamicObjectType().getProperty(entryKey);
            if (sub instanceof EntryProp) {
                // a sub-entry: the rows under the parent entry's current row
                DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
                return row != null ? row.getDynamicObjectCollection(entryKey)
                        : new DynamicObjectCollection(((EntryProp) sub).getDynamicCollectionItemPropertyType(), null);
            }
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    /** The entry's current row, or null when it has none. */
    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = type.getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType(), entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        rows.remove(rows.size() - 1);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, added);
        renumber(rows);
        fireAdded(entryKey, new int[]{at});
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                Object def = ((DynamicProperty) p).getDefaultValue();
                if (def != null && !row.getValues().containsKey(p.getName())) {
                    row.set(p.getName(), def);
                }
            }
            added[i] = rows.size() - 1;
        }
        renumber(rows);
        fireAdded(entryKey, added);
        return added;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        beginInit();
        int[] added = new int[values.getCount()];
        try {
            added = batchCreateNewEntryRow(entryKey, values.getCount());
            for (int i = 0; i < added.length; i++) {
                for (Map.Entry<String, Object> e : values.getRow(i).entrySet()) {
                    setValue(entryKey, e.getKey(), e.getValue(), added[i]);
                }
            }
        } finally {
            endInit();
        }
        return added;
    }

    private void fireAdded(String entryKey, int[] added) {
        RowDataEntity[] rows = new RowDataEntity[added.length];
        for (int i = 0; i < added.length; i++) {
            rows[i] = new RowDataEntity(added[i], getEntryRowEntity(entryKey, added[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entryKey), rows);
        for (IFormPlugin p : new ArrayList<>(listeners)) {
            p.afterAddRow(e);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getValues().containsKey("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        for (IFormPlugin p : new ArrayList<>(listeners)) {
            p.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                gone.add(rows.get(r));
            }
        }
        rows.removeAll(gone);
        renumber(rows);
        currentRows.remove(entryKey);
        dataChanged = true;
        changedFields.clear();
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        for (IFormPlugin p : new ArrayList<>(listeners)) {
            p.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        AfterDeleteEntryEventArgs e = new AfterDeleteEntryEventArgs(entryProp(entryKey));
        for (IFormPlugin p : new ArrayList<>(listeners)) {
            p.afterDeleteEntry(e);
        }
    }

    /** Batch fill: the value of a field on one row goes down to the rows below it, where the plug-ins'
     *  beforeBatchFillEntry predicate lets it. */
    public void batchFillEntry(String entryKey, String field, int fromRow) {
        kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs e = new kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs(entryKey);
        for (IFormPlugin p : new ArrayList<>(listeners)) {
            p.beforeBatchFillEntry(e);
        }
        Object value = getValue(field, fromRow);
        IDataEntityProperty prop = property(field);
        for (int row = fromRow + 1; row < getEntryRowCount(entryKey); row++) {
            if (e.getPredicate().test(new kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs.RowItem(row, prop))) {
                setValue(field, value, row);
            }
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        changedFields.clear();
    }

    /** Changed unless every change was to fields the data's state marks as not changed by the user. */
    @Override
    public boolean getDataChanged() {
        return dataChanged && (changedFields.isEmpty() || changedFields.stream().anyMatch(f -> data.getDataEntityState().isBizChanged(f)));
    }

    @Override
    public void beginInit() {
        initCount++;
    }

    @Override
    public void endInit() {
        initCount = Math.max(0, initCount - 1);
    }

    /**
     * The body is empty in this stub, whereas the platform writes the model's data back to the
     * page cache so that later requests of the form see it.
     */
    @Override
    public void updateCache() {
    }

}
