package kd.bos.db.tx;

import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's transactions: the store as it was when one began.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle(DataStore.snapshot());
    }
}
