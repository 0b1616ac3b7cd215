// Stand-in for the Kingdee Cosmic platform: an open transaction scope, a savepoint on the store's connection of this
// thread (scopes nest as a stack); closing it undoes its writes when it was marked for rollback, else keeps them.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Store store = Store.get();
    private boolean rollback;

    public TXHandle() {
        store.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public void close() {
        store.end(rollback);
    }
}
