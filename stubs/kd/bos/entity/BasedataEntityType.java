// Stand-in for the Kingdee Cosmic platform: the main entity type of base data.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The name property of the base data. */
    public String getNameProperty() {
        // Always "name" in this stub, unlike the platform, which gives the name field set in the
        // base data's metadata.
        return "name";
    }
}
