// Stand-in for the platform's control: a keyed part of a form with its click listeners (and, in the controls
// built on it, other listeners), registered anew by the plug-ins on each request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<List<?>> listenerLists = new ArrayList<>();
    protected final List<ClickListener> clickListeners = listeners();
    protected final List<ItemClickListener> itemClickListeners = listeners();

    /** A new list of listeners of the control, emptied with the others by clearListeners. */
    protected <T> List<T> listeners() {
        List<T> list = new ArrayList<>();
        listenerLists.add(list);
        return list;
    }

    /** Drops all listeners (stand-in: the view does so before each request, whose plug-ins add them anew). */
    public void clearListeners() {
        listenerLists.forEach(List::clear);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** A person clicks the control: its listeners get beforeClick, then click unless cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(clickListeners)) {
                l.click(new EventObject(this));
            }
        }
    }
}
