/*
 * Stand-in of the host platform's attachment service. Attachments are records of
 * bos_attachment in the stand-in store: entitynum (form), billpkid (bill id as text),
 * attachmentpanel, and the attachment's own values (name, url, size, type, uid, ...).
 * Each upload is written to the host log.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.HostLog;

public class AttachmentServiceHelper {

    public static final String ATTACHMENT_ENTITY = "bos_attachment";

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            for (Map.Entry<String, Object> e : attachment.entrySet()) {
                if (e.getValue() != null && !"id".equals(e.getKey())) {
                    record.set(e.getKey(), e.getValue());
                }
            }
            record.set("entitynum", formId);
            record.set("billpkid", String.valueOf(pkId));
            record.set("attachmentpanel", attachKey);
            records.add(record);
            HostLog.add("attachment upload " + formId + " " + pkId + " " + attachKey + ": " + attachment.get("name"));
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentsByPanel) {
        for (Map.Entry<String, Object> e : attachmentsByPanel.entrySet()) {
            upload(formId, pkId, e.getKey(), (List<Map<String, Object>>) e.getValue());
        }
    }
}
