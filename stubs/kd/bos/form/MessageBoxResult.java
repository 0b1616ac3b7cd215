// Stand-in for the Kingdee Cosmic platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes("6"), No("7"), Cancel("2"), OK("1");

    private final String value;

    MessageBoxResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
