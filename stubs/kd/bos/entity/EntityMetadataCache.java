// Stand-in for the Kingdee Cosmic platform: entity types by number, from the project's metadata files.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }
}
