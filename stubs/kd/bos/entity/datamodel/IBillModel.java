// Stand-in for the Kingdee Cosmic platform: the data model of a bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** Whether the data is being imported. */
    boolean isFromImport();
}
