/*
 * Stand-in of the host platform's file service factory. Files are records of bos_file in
 * the stand-in store (path, content as text), seeded by a run or saved by the temp file
 * cache; reading a path nobody stored fails.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FileServiceFactory {

    public static final String FILE_ENTITY = "bos_file";

    private static final FileService ATTACHMENT_FILE_SERVICE = path -> {
        DynamicObjectCollection rows = QueryServiceHelper.query(FILE_ENTITY, "path, content",
                new QFilter[] {new QFilter("path", "=", path)});
        if (rows.isEmpty()) {
            throw new KDException(new ErrorCode("FILE_NOT_FOUND", "file not found: %s"), path);
        }
        DynamicObject row = rows.get(0);
        String content = row.getString("content");
        return new ByteArrayInputStream((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }
}
