// Stand-in for the platform's entry grid.
package kd.bos.form.control;

import kd.bos.host.Session;

public class EntryGrid extends AbstractGrid {
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        Session.log("grid " + key + " column " + fieldKey + " " + property + "=" + Session.text(value));
    }
}
