/*
 * Stand-in of the host platform's extension-point proxy. The stand-in registers no
 * extensions, so a call reaches no plug-in and returns an empty result list; callers
 * then take their own default.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>();
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
