// Stand-in for the platform's database service: new long ids come from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
