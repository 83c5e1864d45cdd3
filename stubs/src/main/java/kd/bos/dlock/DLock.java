/* Stand-in of the host platform's distributed lock: one holder per key until it is released. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.MemStore;

public class DLock {

    private static final Map<String, DLock> HELD = new HashMap<>();

    static {
        MemStore.onReset(HELD::clear);
    }

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key if nobody else holds it; a second holder is refused, not kept waiting. */
    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            HELD.put(key, this);
            return true;
        }
    }

    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
            }
        }
    }
}
