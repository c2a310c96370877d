// Stand-in for the platform's dynamic object type: an entity key with its declared properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The primary key is looked up by the fixed name "id" in this stub, whereas the platform's
     * type returns whichever property its metadata marks as the primary key.
     */
    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A property of the type or, failing that, of one of its entries (sub-entries too). */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty found = properties.get(name);
        for (int i = 0; found == null && i < properties.size(); i++) {
            IDataEntityProperty p = properties.get(i);
            if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                found = ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().findProperty(name);
            }
        }
        return found;
    }
}
