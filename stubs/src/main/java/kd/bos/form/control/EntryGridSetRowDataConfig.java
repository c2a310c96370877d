// Stand-in for the platform's config of pasted grid rows.
package kd.bos.form.control;

public class EntryGridSetRowDataConfig {
    private boolean forcePropertyChange = true;
    private boolean updateView;

    public boolean isForcePropertyChange() {
        return forcePropertyChange;
    }

    public void setForcePropertyChange(boolean forcePropertyChange) {
        this.forcePropertyChange = forcePropertyChange;
    }

    public boolean isUpdateView() {
        return updateView;
    }

    public void setUpdateView(boolean updateView) {
        this.updateView = updateView;
    }
}
