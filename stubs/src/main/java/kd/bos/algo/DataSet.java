// Stand-in for the host platform: a forward-only set of rows that can also be iterated and closed.
package kd.bos.algo;

public interface DataSet extends java.util.Iterator<Row>, Iterable<Row>, AutoCloseable {
    boolean isEmpty();

    @Override
    void close();
}
