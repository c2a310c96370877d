// Stand-in for the platform's data set: the flat rows of a query, read once in order; copy() gives a fresh
// reader over the same rows, groupBy(...).finish() one row per distinct value of the grouping fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return () -> {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            DynamicObjectType type = new DynamicObjectType("groupby");
            for (DynamicObject row : rows) {
                List<Object> key = new ArrayList<>();
                for (String f : fields) {
                    key.add(row.get(f));
                }
                groups.computeIfAbsent(key, k -> {
                    DynamicObject g = new DynamicObject(type);
                    for (int i = 0; i < fields.length; i++) {
                        g.set(fields[i], k.get(i));
                    }
                    return g;
                });
            }
            return new DataSet(new ArrayList<>(groups.values()));
        };
    }

    @Override
    public void close() {
    }

    /** Stand-in for the platform's grouping of a data set. */
    public interface GroupbyDataSet {
        DataSet finish();
    }
}
