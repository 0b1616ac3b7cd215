// Stand-in for the Kingdee Cosmic platform: how long a cached data set is kept (the stand-in keeps it for the run).
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    public void setTimeout(long timeout, TimeUnit unit) {
    }
}
