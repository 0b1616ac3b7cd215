// Stand-in for the Kingdee Cosmic platform: an operation's server plug-in; a form's metadata names one per operation
// key ("opPlugins"), and the view runs it on the form's data when the operation is performed.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
