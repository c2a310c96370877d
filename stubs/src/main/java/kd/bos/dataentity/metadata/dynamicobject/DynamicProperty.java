// Stand-in for the platform's field property: a name, a value type (text, decimal, integer, boolean, date,
// combo, basedata) and, for base data, the referenced entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name, String type, String refEntity, String displayName) {
        this.name = name;
        this.type = type == null ? (refEntity == null ? "" : "basedata") : type;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The value type written in the form metadata ("" when the field is untyped). */
    public String getType() {
        return type;
    }

    /** The entity a base-data field refers to, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        switch (type) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }
}
