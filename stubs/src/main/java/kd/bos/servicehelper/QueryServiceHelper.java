// Stand-in for the platform's query service: flat rows keyed by the selected paths (one row per entry row when
// entry fields are selected), read from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.select(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.select(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.select(entity, selectFields, filters, orderBy, top);
    }

    /**
     * The algoKey is ignored here, and every matching row is read at once from the in-memory store
     * into the DataSet, whereas the platform runs the query through its algo engine under that
     * key.
     */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new kd.bos.algo.DataSet(Query.select(entity, selectFields, filters, orderBy, -1));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.select(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject obj : Store.all(entity)) {
            if (Query.test(filters, obj)) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }
}
