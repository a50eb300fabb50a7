package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the platform's distributed lock, held within this process.
 */
public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** False while another holder has the key. */
    public boolean tryLock(long millis) {
        synchronized (HELD) {
            locked = HELD.add(key);
            return locked;
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
            }
        }
    }
}
