/*
 * Holds a confirmation dialog's custom value: a property name and its new and old values as
 * strings. It is built either through the full constructor or empty, then filled through setters
 * when read back from JSON.
 */
package kd.fi.cal.common.model;

/**
 * 确认框的自定义值：字段名及修改前后的值（以 JSON 传递）
 */
public class CustomValue {

    private String propertyName;
    private String newValue;
    private String oldValue;

    /**
     * Gives JSON binding a way to create an instance and then fill it through the setters.
     */
    public CustomValue() {
    }

    public CustomValue(String propertyName, String newValue, String oldValue) {
        this.propertyName = propertyName;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }
}
