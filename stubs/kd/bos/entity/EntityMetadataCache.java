// Stand-in for the Kingdee Cosmic platform: entity types by number, from the project's metadata files.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }

    /** The entity type with only the named properties (and its key); the properties are the entity's own. */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        MainEntityType full = Meta.type(number);
        MainEntityType sub = new MainEntityType(number);
        sub.setAlias(full.getAlias());
        sub.setMainOrg(full.getMainOrg());
        sub.setPrimaryKey(full.getPrimaryKey());
        for (IDataEntityProperty p : full.getProperties()) {
            if (p == full.getPrimaryKey() || properties.contains(p.getName())) {
                sub.getProperties().add(p);
            }
        }
        return sub;
    }

    public static AppInfo getAppInfo(String appNumber) {
        return AppMetadataCache.getAppInfo(appNumber);
    }
}
