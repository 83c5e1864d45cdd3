/* Stand-in of the host platform's temp file cache: a saved file becomes a bos_file record of the stand-in store under the URL handed out. */
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemStore;

/**
 * Ignores timeoutSeconds, so a saved file never expires, unlike the platform's temp file cache,
 * which drops a file after that many seconds.
 */
public class TempFileCache {

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long id = MemStore.newId();
        String url = "tempfile/download.do?id=" + id + "&name=" + name;
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bos_file");
        file.set("id", id);
        file.set("path", url);
        file.set("name", name);
        file.set("content", new String(out.toByteArray(), StandardCharsets.UTF_8));
        SaveServiceHelper.save(new DynamicObject[] {file});
        return url;
    }
}
