/* Stand-in of the host platform's event args of a push after the source query is built: plug-ins add source fields. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }
}
