// Stand-in for the platform's main entity type: the header type with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The header type under its own key, then each entry (and sub-entry) type under the entry key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType row = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                all.put(p.getName(), row);
                addEntries(row, all);
            }
        }
    }

    /** The table name: the entity key. */
    public String getAlias() {
        return "t_" + getName();
    }
}
