// Stand-in for the Kingdee Cosmic platform: an operation's server plug-in; a form's metadata names one per operation
// key ("opPlugins"), and the view runs it on the form's data when the operation is performed.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
