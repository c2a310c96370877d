// Stand-in for the platform's field-tree build parameter of a bill: the property types a tree may not refer into.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;

public class BillTreeBuildParameter {
    private final BillEntityType entityType;
    private final List<Class<?>> forbidRefPropFieldTypes = new ArrayList<>();

    public BillTreeBuildParameter(BillEntityType entityType) {
        this.entityType = entityType;
    }

    public BillEntityType getEntityType() {
        return entityType;
    }

    public List<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }
}
