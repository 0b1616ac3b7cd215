// Stand-in for the Kingdee Cosmic platform: a column of a list (its field key; visible unless set to 0).
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
