// Stand-in for the platform's distributed lock: a lock is a record of the store entity "dlock" {number: key,
// owner: user id}, so a run file can start with a lock someone else holds. Locks live until unlocked.
package kd.bos.dlock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class DLock {
    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return tryLock(0L);
    }

    /** Takes the lock when nobody holds it (the stand-in does not wait). */
    public synchronized boolean tryLock(long waitMillis) {
        synchronized (Store.class) {
            if (find(key) != null) {
                return false;
            }
            DynamicObject lock = new DynamicObject(Metadata.entityType("dlock"));
            lock.set("number", key);
            lock.set("owner", RequestContext.get().getCurrUserId());
            Store.put(lock);
            held = true;
            return true;
        }
    }

    public synchronized void unlock() {
        if (held) {
            forceUnlock(key);
            held = false;
        }
    }

    public static DLockInfo getLockInfo(String key) {
        DynamicObject lock = find(key);
        return lock == null ? null : new DLockInfo(key, lock.getLong("owner"));
    }

    public static void forceUnlock(String... keys) {
        for (String k : keys) {
            DynamicObject lock = find(k);
            if (lock != null) {
                Store.remove("dlock", lock.getPkValue());
            }
        }
    }

    private static DynamicObject find(String key) {
        for (DynamicObject lock : Store.all("dlock")) {
            if (key.equals(lock.getString("number"))) {
                return lock;
            }
        }
        return null;
    }
}
