// Stand-in for the Kingdee Cosmic platform: a common filter column of a list.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
