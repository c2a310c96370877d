// Stand-in for the platform's data a grid shows: the rows of its entry.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] rows;

    public EntryData(DynamicObject[] rows) {
        this.rows = rows;
    }

    public DynamicObject[] getDataEntitys() {
        return rows;
    }
}
