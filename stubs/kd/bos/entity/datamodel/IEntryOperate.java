// Stand-in for the Kingdee Cosmic platform: the entry-row operations of a data model.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void deleteEntryData(String entryKey);
}
