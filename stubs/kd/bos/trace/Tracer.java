// Stand-in for the Kingdee Cosmic platform: opens spans of the call trace.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type + "/" + name);
    }
}
