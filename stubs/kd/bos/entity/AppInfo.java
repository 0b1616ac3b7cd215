// Stand-in for the Kingdee Cosmic platform: a deployed application (its inner id).
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
