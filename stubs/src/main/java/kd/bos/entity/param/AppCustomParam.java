/* Stand-in of the host platform's request for an app's custom parameters: the app id and the keys asked for. */
package kd.bos.entity.param;

import java.util.Set;

public class AppCustomParam {

    private final String appId;
    private final Set<String> searchKeySet;

    public AppCustomParam(String appId, Set<String> searchKeySet) {
        this.appId = appId;
        this.searchKeySet = searchKeySet;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
