// Stand-in for the platform's attachment service: temporary uploads become stored attachments of a bill
// (store entity bos_attachment: formid, pk, appid, panel, name), each shown as a line of the run.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Session;
import kd.bos.host.Store;

public class AttachmentServiceHelper {
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pk, String appId, Map<String, Object> attachments) {
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject att = new DynamicObject(Metadata.entityType("bos_attachment"));
                att.set("formid", formId);
                att.set("pk", pk);
                att.set("appid", appId);
                att.set("panel", panel.getKey());
                att.set("name", file.get("name"));
                Store.put(att);
                Session.log("attachment saved: " + formId + " pk=" + pk + " " + panel.getKey() + ": " + file.get("name"));
            }
        }
    }
}
