package kd.bos.db.tx;

import kd.bos.host.DataStore;

/**
 * Stand-in for a transaction handle: when marked for rollback, closing it puts the store back.
 */
public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
