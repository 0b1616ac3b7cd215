// Stand-in for the Kingdee Cosmic platform: the id generator (the store's).
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.get().genLongId();
    }
}
