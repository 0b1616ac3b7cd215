// Stand-in for the Kingdee Cosmic platform: a holder for a value returned through a parameter.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public void setValue(T value) {
        this.value = value;
    }
}
