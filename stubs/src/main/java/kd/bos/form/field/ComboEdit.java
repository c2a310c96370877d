// Stand-in for the platform's drop-down field editor: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Session;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + ":" + item.getCaption());
        }
        // Unlike the platform's ComboEdit, which sends the items to the page, this stub stores
        // them and writes value:caption pairs to the session log.
        Session.log("items " + key + ": " + shown);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
