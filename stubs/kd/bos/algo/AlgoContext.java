// Stand-in for the Kingdee Cosmic platform: the scope of a piece of data-set work; data sets here need no release.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
