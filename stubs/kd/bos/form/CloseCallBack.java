// Stand-in for the Kingdee Cosmic platform: names the plug-in and action called back when a child form closes.
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;
    private final Object plugin;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
