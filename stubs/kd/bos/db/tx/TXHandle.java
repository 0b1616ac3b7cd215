// Stand-in for the Kingdee Cosmic platform: an open transaction scope. The store runs in auto-commit, so each
// statement is committed at once; a scope only records whether it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            kd.bos.logging.LogFactory.getLog(TXHandle.class).warn("transaction marked for rollback (the store commits each statement)");
        }
    }
}
