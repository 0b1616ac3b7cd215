// Stand-in for the Kingdee Cosmic platform: an entity type, answered from the project's metadata files.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The physical table of the entity. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    /** The type of the parent rows (entries), or null. */
    IDataEntityType getParent();
}
