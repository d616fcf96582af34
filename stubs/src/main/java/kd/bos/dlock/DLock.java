// Stand-in for the host platform: a lock per key, held by one thread at a time within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private boolean held;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
        held = true;
    }

    @Override
    public void close() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }
}
