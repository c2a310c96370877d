// Stand-in for the platform's tab control: the active page and the selection listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Session;

public class Tab extends Control {
    private String currentTab;
    private final List<TabSelectListener> listeners = listeners();

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Session.log("tab " + key + ": " + tabKey);
    }

    /** The active page; at first the first tab page of the form's design. */
    public String getCurrentTab() {
        if (currentTab == null && view != null) {
            kd.bos.metadata.form.FormMetadata meta = kd.bos.metadata.dao.MetadataDao.readFormMeta(view.getFormId());
            for (Object ap : meta == null ? java.util.Collections.emptyList() : meta.getItems()) {
                if (ap instanceof kd.bos.metadata.form.container.TabPageAp) {
                    return ((kd.bos.metadata.form.container.TabPageAp) ap).getKey();
                }
            }
        }
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** A person selects a page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
