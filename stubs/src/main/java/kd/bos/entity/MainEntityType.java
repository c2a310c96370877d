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

    /** The header type under its own key, then each entry type under the entry key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return all;
    }

    /** The table name: the entity key. */
    public String getAlias() {
        return "t_" + getName();
    }
}
