// Stand-in for the platform's listener of pasted grid rows.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridAfterSetRowData(EntryGridSetRowDataEvent e);
}
