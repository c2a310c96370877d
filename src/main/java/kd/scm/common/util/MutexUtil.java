/*
 * Takes and releases named distributed locks through DLock, one lock per document id, entity and
 * operation. The single-id methods wrap the batch ones. A lock should be released by the user who
 * took it, because release only unlocks locks whose owner is the current user.
 */
package kd.scm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;

/**
 * 网络互斥：按（单据id, 实体, 操作）加锁，锁一直持有到释放；只能释放自己持有的锁。
 * 锁键为 "mutex/实体/操作/单据id"。
 */
public class MutexUtil {

    /** 逐个加锁，返回 单据id → 是否拿到锁 */
    public static Map<String, Boolean> batchRequest(Set<String> ids, String entity, String operateKey) {
        Map<String, Boolean> granted = new HashMap<>();
        for (String id : ids) {
            // tryLock(0L) does not wait: an id that anyone already holds maps to false, and the
            // caller decides what to do with it.
            granted.put(id, DLock.create(key(id, entity, operateKey)).tryLock(0L));
        }
        return granted;
    }

    public static void batchRelease(Set<String> ids, String entity, String operateKey) {
        for (String id : ids) {
            DLockInfo info = DLock.getLockInfo(key(id, entity, operateKey));
            // A lock held by another user, or a key with no lock info, is left untouched.
            if (info != null && info.getOwner() == RequestContext.get().getCurrUserId()) {
                DLock.forceUnlock(key(id, entity, operateKey));
            }
        }
    }

    public static boolean request(String id, String entity, String operateKey) {
        return batchRequest(Collections.singleton(id), entity, operateKey).get(id);
    }

    public static void release(String id, String entity, String operateKey) {
        batchRelease(Collections.singleton(id), entity, operateKey);
    }

    private static String key(String id, String entity, String operateKey) {
        return "mutex/" + entity + "/" + operateKey + "/" + id;
    }
}
