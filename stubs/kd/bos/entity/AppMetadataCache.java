// Stand-in for the Kingdee Cosmic platform: the deployed applications by number. Cost accounting (cal) has the inner
// id the project's code names (/KIUHEXROK3D); other applications are known by their number.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, String> IDS = new HashMap<>();

    static {
        IDS.put("cal", "/KIUHEXROK3D");
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(IDS.getOrDefault(appNumber, appNumber));
    }
}
