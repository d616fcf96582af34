// Stand-in for the host platform: a transaction handle; the in-memory store has no transactions, so the
// handle only records (shows) that a rollback was asked for.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        kdhost.Host.show("transaction marked for rollback");
    }

    @Override
    public void close() {
    }
}
