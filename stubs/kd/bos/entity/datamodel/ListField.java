// Stand-in for the Kingdee Cosmic platform: a field a list's data provider reads (its key and property path).
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;
    private String fieldName;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
