/*
 * Copies attachments from source bills onto the payable bills generated from their entry rows. The
 * public pushAttachment loads every source bill's header attachments in one call and collects all
 * entry ids. It then queries cdm_payablebill rows whose sourcebillid is one of those ids, building
 * a map from entry id to payable bill id. For each source bill, the private overload rewrites the
 * header attachment URLs and reloads the bill. For every entry that has a payable bill, it uploads
 * the header attachments and saves the entry's own attachments as temporary attachments, both into
 * that payable bill's attachmentpanel.
 */
package kd.tmc.cdm.business.service;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillBatchPushAttachment {

    private static final Log logger = LogFactory.getLog(PayableBillBatchPushAttachment.class);

    public static final String ATTACHMENTPANEL = "attachmentpanel";

    public static final String ATTACHMENTENTRY = "attachmententry";

    public static final String ENTRYENTITY = "entryentity";

    public static final String SOURCEBILLID = "sourcebillid";

    public void pushAttachment(DynamicObject[] dataEntities) {
        // An empty array does nothing.
        if (dataEntities.length > 0) {
            // 获取来源单据所有附件
            Long[] ids = Arrays.stream(dataEntities).map(s -> s.getLong("id")).toArray(Long[]::new);
            // Attachments come back keyed by bill id as a string, which is why the lookup below
            // uses getString("id"). The entity name of the first bill is used for all bills, so
            // every bill in the array is expected to share it.
            Map<String, List<Map<String, Object>>> attachments = TmcAttachmentHelper.getAttachments(dataEntities[0].getDataEntityType().getName(), ids);

            //获取所有来源单据分录的id，作为应付单的 sourcebillid
            Set<Long> sourceEntryIds = new HashSet<>();
            Arrays.stream(dataEntities).forEach(s->{
                Set<Long> entryIds = s.getDynamicObjectCollection(ENTRYENTITY).stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
                sourceEntryIds.addAll(entryIds);
            });
            // When no source bill has entries there is nothing to match, and no attachment is
            // touched.
            if (sourceEntryIds.isEmpty()) {
                return;
            }
            //获取应付单
            QFilter filter = new QFilter(SOURCEBILLID, "in", sourceEntryIds);
            DynamicObjectCollection payableBill = QueryServiceHelper.query("cdm_payablebill", "id,sourcebillid", filter.toArray());
            //来源单据分录id和应付单id的映射
            Map<String, String> dynamicObjectMap = payableBill.stream().collect(Collectors.toMap(s -> s.getString(SOURCEBILLID), s -> s.getString("id"), (v1, v2) -> v1));

            for (DynamicObject dynamicObject : dataEntities) {
                String entityName = dynamicObject.getDataEntityType().getName();
                List<Map<String, Object>> attachmentDataFromTemp = attachments.get(dynamicObject.getString("id"));
                pushAttachment(dynamicObject, entityName, dynamicObjectMap, attachmentDataFromTemp);
            }
        }
    }

    private void pushAttachment(DynamicObject dynamicObject, String entityName, Map<String, String> dynamicObjectMap, List<Map<String, Object>> attachmentDataFromTemp) {
        // Header attachment URLs are rewritten before the entry loop, because the same list is
        // uploaded to every matched payable bill. The bill is then reloaded by id as
        // cdm_payablebill_ap_manual to read its entries and their attachment fields.
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            //重新设置附件的url
            updateAttachmentDataUrl(attachmentDataFromTemp);
            // 获取手工应付单
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "cdm_payablebill_ap_manual");
            //  获取手工应付单分录实体
            DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObjectEntry : dynamicObjectCollection) {
                // Entries without a generated payable bill are skipped.
                if (dynamicObjectMap.containsKey(dynamicObjectEntry.get("id").toString())) {
                    // 附件推送
                    // 将来源单据的附件上传到分录对应应付单的attachmentpanel
                    if (EmptyUtil.isNoEmpty(attachmentDataFromTemp)) {
                        // Header attachments go to every matched payable bill, so a source bill
                        // with three matched entries has its header files uploaded three times,
                        // once per payable bill.
                        AttachmentServiceHelper.upload("cdm_payablebill", dynamicObjectMap.get(dynamicObjectEntry.get("id").toString()), ATTACHMENTPANEL, attachmentDataFromTemp);
                    }
                    // 获取来源单据对应的分录上的attachmententry附件
                    DynamicObjectCollection sourceAttach = (DynamicObjectCollection) dynamicObjectEntry.get(ATTACHMENTENTRY);
                    // Entry attachments are first copied file by file into the temp file cache,
                    // then saved under the panel key as temporary attachments of the payable bill.
                    List<Map<String, Object>> attachmentDataEntryentity = buildAttachmentDataEntryentity(sourceAttach, entityName, dynamicObjectEntry.get("id").toString());
                    if (EmptyUtil.isNoEmpty(attachmentDataEntryentity)) {
                        // 将分录附件保存到分录对应应付单的attachmentpanel
                        Map<String, Object> attachemnts = new HashMap<>();
                        attachemnts.put(ATTACHMENTPANEL, attachmentDataEntryentity);
                        AttachmentServiceHelper.saveTempAttachments("cdm_payablebill", dynamicObjectMap.get(dynamicObjectEntry.get("id").toString()), ATTACHMENTPANEL, attachemnts);
                    }
                }
            }
        }
    }

    private void updateAttachmentDataUrl(List<Map<String, Object>> attachmentDataFromTemp) {
        if (EmptyUtil.isNoEmpty(attachmentDataFromTemp)) {
            attachmentDataFromTemp.forEach(attach -> {
                try {
                    // Each map is changed in place: lastModified is cleared, and the URL is
                    // decoded, cut to the part after path=, decoded again and passed through
                    // FilePathUtil.dealPath. If decoding throws, the error is logged and that map
                    // keeps its old URL.
                    attach.put("lastModified", null);
                    attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                } catch (IOException e) {
                    logger.error("updateAttachmentDataUrl", e);
                }
            });
        }
    }

    private List<Map<String, Object>> buildAttachmentDataEntryentity(DynamicObjectCollection sourceAttachCol, String entityName, String billPkId) {
        List<Map<String, Object>> attachDataList = new ArrayList<>();
        sourceAttachCol.forEach(attach -> {
            DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
            Map<String, Object> attachMap = new HashMap<>();
            attachMap.put("description", attachObj.getString("description"));
            attachMap.put("type", attachObj.getString("type"));
            // 根据原附件url获取附件流,再 saveAsFullUrl 保存到临时文件缓存
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachObj.getString("url"));
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), bufferedInputStream, 7200);
                attachMap.put("url", saveUrl);
            } catch (IOException e) {
                logger.error("buildAttachmentDataEntryentity", e);
            }
            // Each map gets a fresh uid from getUid. billPkId is the source entry id passed in,
            // not the payable bill id.
            attachMap.put("uid", getUid().toString());
            attachMap.put("name", attachObj.getString("name"));
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", ATTACHMENTPANEL);
            attachMap.put("entityNum", entityName);
            attachMap.put("billPkId", billPkId);
            attachMap.put("lastModified", new java.util.Date().getTime());
            attachMap.put("status", "success");
            attachMap.put("client", null);
            attachDataList.add(attachMap);
        });
        return attachDataList;
    }

    private StringBuffer getUid() {
        StringBuffer uid = new StringBuffer("rc-upload-");
        uid.append(new java.util.Date().getTime());
        uid.append("-");
        // 拼接一位0-9的随机数
        SecureRandom random = new SecureRandom();
        // nextDouble returns a value in [0, 1), so the suffix is a single digit from 0 to 9,
        // giving a uid shaped like rc-upload-<millis>-7.
        int index = (int)(random.nextDouble() * 10);
        uid.append(index);
        return uid;
    }

    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

}
