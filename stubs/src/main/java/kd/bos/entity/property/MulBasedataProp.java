// Stand-in for the platform's multi-select base-data property: its value is a collection of rows, each holding
// the referenced object under "fbasedataid" (property index 1). Set from ids, objects or a list of them.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class MulBasedataProp extends EntryProp {
    private final String refEntity;

    public MulBasedataProp(String name, DynamicObjectType itemType, String refEntity, String displayName) {
        super(name, itemType, displayName);
        this.refEntity = refEntity;
    }

    @Override
    public String getRefEntity() {
        return refEntity;
    }

    @Override
    public String getType() {
        return "mulbasedata";
    }

    /** The rows for a value: ids or objects, one or many; null gives no rows. */
    public DynamicObjectCollection rows(DynamicObject parent, Object value) {
        Collection<?> items = value == null ? Collections.emptyList() : value instanceof DynamicObjectCollection
                ? (Collection<?>) value : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), parent);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == getDynamicCollectionItemPropertyType()) {
                rows.add((DynamicObject) item);
                continue;
            }
            DynamicObject stored = item instanceof DynamicObject ? (DynamicObject) item : Store.copy(Store.get(refEntity, item));
            DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
            row.set("fbasedataid", stored != null ? stored : new DynamicObject(Metadata.entityType(refEntity), Store.key(item)));
            rows.add(row);
        }
        return rows;
    }
}
