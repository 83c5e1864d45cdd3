/* Stand-in of the host platform's file path helper: makes a stored file path plain (forward slashes, no doubled slashes, no parent steps, one leading slash). */
package kd.bos.web.actions.utils;

import java.util.ArrayDeque;
import java.util.Deque;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        return "/" + String.join("/", parts);
    }
}
