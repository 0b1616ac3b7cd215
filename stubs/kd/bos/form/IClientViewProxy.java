// Stand-in for the Kingdee Cosmic platform: the client's side of a view (control states, control methods).
package kd.bos.form;

public interface IClientViewProxy {
    Object getViewState(String key);

    void invokeControlMethod(String key, String method, Object... args);
}
