/* Stand-in of the host platform's file service: files kept in memory by path. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String path);
}
