// Stand-in for the platform's business data service: loads whole objects (copies) from the in-memory store; a load
// with conditions on entry fields keeps only the entry rows that meet them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.entityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so each loaded object carries all of its stored
     * fields, unlike the platform, which fills only the properties listed.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (Query.test(filters, obj)) {
                out.add(Query.matchingRows(filters, Store.copy(obj)));
            }
        }
        Query.sort(out, orderBy);
        return (top > 0 ? out.subList(0, Math.min(top, out.size())) : out).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                out.add(Store.copy(obj));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.copy(Store.get(entity, pk));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        // The selected properties are ignored here, unlike the platform, which loads only those
        // fields of the object.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectProperties, filters)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, Metadata.entityType(entity))) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    /** Fills the base data of the objects: ids in base-data fields become the stored objects. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            Store.resolve((DynamicObject) obj);
        }
    }
}
