// Stand-in for the platform's form design: the form key and caption and its controls in form order (the root,
// header fields, tab pages, entries with their fields). Read from the form files by kd.bos.metadata.dao.MetadataDao.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private String key;
    private String name;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
