// Stand-in for the platform's entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.host.Session;

public class EntryGrid extends AbstractGrid {
    private EntryGridSetRowDataConfig setRowDataConfig;
    private final List<EntryGridSetRowDataListener> setRowDataListeners = listeners();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindDataListeners = listeners();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The grid binds its rows (the view is updated): its data-bind listeners are told. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(e);
        }
    }

    /** The server clicks a row: the row-click listeners are told, the selection stays. */
    public void entryRowClick(int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        Session.log("grid " + key + " column " + fieldKey + " " + property + "=" + Session.text(value));
    }

    public EntryGridSetRowDataConfig getSetRowDataConfig() {
        return setRowDataConfig;
    }

    public void setSetRowDataConfig(EntryGridSetRowDataConfig config) {
        this.setRowDataConfig = config;
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    /** A person pastes cell values (field -> (row, value) pairs): the values are set, with property changes only
     *  when the grid's config forces them, then the set-row-data listeners are told. */
    public void setRowData(Map<String, List<Tuple<Integer, Object>>> values) {
        boolean quiet = setRowDataConfig != null && !setRowDataConfig.isForcePropertyChange();
        if (quiet) {
            getModel().beginInit();
        }
        try {
            for (Map.Entry<String, List<Tuple<Integer, Object>>> e : values.entrySet()) {
                for (Tuple<Integer, Object> cell : e.getValue()) {
                    getModel().setValue(e.getKey(), cell.item2, cell.item1);
                }
            }
        } finally {
            if (quiet) {
                getModel().endInit();
            }
        }
        EntryGridSetRowDataEvent event = new EntryGridSetRowDataEvent(this, values);
        for (EntryGridSetRowDataListener l : new ArrayList<>(setRowDataListeners)) {
            l.entryGridAfterSetRowData(event);
        }
    }
}
