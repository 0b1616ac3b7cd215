// Stand-in for the Kingdee Cosmic platform: a form's main entity type, built from the project's metadata files.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
