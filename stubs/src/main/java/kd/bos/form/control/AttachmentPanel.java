// Stand-in for the platform's attachment panel: the files a person uploaded to it (kept as temporary uploads).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    /** A person uploads files (stand-in: called by FormRunner's "upload" step). */
    @SuppressWarnings("unchecked")
    public void upload(List<?> files) {
        for (Object file : files) {
            data.add((Map<String, Object>) file);
        }
    }
}
