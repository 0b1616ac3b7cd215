// Stand-in for the Kingdee Cosmic platform: a span of the call trace; here it logs its duration at the end.
package kd.bos.trace;

import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        LogFactory.getLog(TraceSpan.class).debug(name + " " + (System.currentTimeMillis() - start) + "ms");
    }
}
