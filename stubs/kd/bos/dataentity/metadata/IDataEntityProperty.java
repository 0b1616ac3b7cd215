// Stand-in for the Kingdee Cosmic platform: a property of an entity type, answered from the project's metadata files.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The physical column of the property. */
    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();
}
