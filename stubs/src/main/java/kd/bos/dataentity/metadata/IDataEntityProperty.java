// Stand-in for the platform's data entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** The property's value on a data object. */
    default Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }

    /** Sets the property's value on a data object. */
    default void setValueFast(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
    }
}
