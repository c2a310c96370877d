// Stand-in for the platform's hyperlink click on an entry field of a list that shows entry rows.
package kd.bos.form.events;

public class EntryHyperLinkClickEvent extends HyperLinkClickEvent {
    private final Object entryPk;

    public EntryHyperLinkClickEvent(Object source, String fieldName, int rowIndex, Object entryPk) {
        super(source, fieldName, rowIndex);
        this.entryPk = entryPk;
    }

    public Object getEntryPk() {
        return entryPk;
    }
}
