// Stand-in for the Kingdee Cosmic platform: opens transaction scopes (see TXHandle).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
