// Stand-in for the Kingdee Cosmic platform: the entry of the distributed data-set engine (run here in this JVM).
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
