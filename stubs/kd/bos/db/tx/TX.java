// Stand-in for the Kingdee Cosmic platform: opens transaction scopes (see TXHandle); either kind nests in the scope
// already open, so an outer rollback also undoes a requiresNew scope's writes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
