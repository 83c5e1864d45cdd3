/*
 * Stand-in of the treasury framework's attachment reading: the attachments of bills, read from the
 * bos_attachment records of the store that the host's attachment service writes (entitynum,
 * billpkid, attachmentpanel and the attachment's own values), grouped by bill id as text.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class TmcAttachmentHelper {

    public static Map<String, List<Map<String, Object>>> getAttachments(String entityName, Long[] billIds) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        List<String> ids = Arrays.stream(billIds).map(String::valueOf).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("entitynum", "=", entityName).and(new QFilter("billpkid", "in", ids));
        DynamicObject[] records = BusinessDataServiceHelper.load(AttachmentServiceHelper.ATTACHMENT_ENTITY, "id", new QFilter[] {filter});
        for (DynamicObject record : records) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : record.stubValues().entrySet()) {
                String key = e.getKey();
                if (!"id".equals(key) && !"entitynum".equals(key) && !"billpkid".equals(key) && !"attachmentpanel".equals(key)) {
                    attachment.put(key, e.getValue());
                }
            }
            attachment.put("entityNum", entityName);
            attachment.put("billPkId", record.getString("billpkid"));
            attachment.put("fattachmentpanel", record.getString("attachmentpanel"));
            result.computeIfAbsent(record.getString("billpkid"), k -> new ArrayList<>()).add(attachment);
        }
        return result;
    }
}
