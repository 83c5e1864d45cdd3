/*
 * Stand-in of the host platform's application metadata cache. The stand-in has no app
 * registry: an app's id is its number, so parameter records in the store name the app
 * by its number (for example "cdm").
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, number -> new AppInfo(number));
    }
}
