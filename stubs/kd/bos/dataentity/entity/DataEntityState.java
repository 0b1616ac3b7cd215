// Stand-in for the Kingdee Cosmic platform: the state of an entity object (whether it was read from the store).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return owner.isFromDatabase();
    }
}
