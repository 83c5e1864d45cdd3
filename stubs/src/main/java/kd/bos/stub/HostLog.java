/* Stand-in plumbing: every outside call the stand-in host performs writes one line here; the runner prints them. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

public class HostLog {

    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
