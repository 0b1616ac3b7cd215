// Stand-in for the Kingdee Cosmic platform: entity types by number, from the project's metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }
}
