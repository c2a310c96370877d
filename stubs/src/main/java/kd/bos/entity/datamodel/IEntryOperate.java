// Stand-in for the platform's entry operations of a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {
    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
