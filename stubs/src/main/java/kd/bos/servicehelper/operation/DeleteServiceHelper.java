// Stand-in for the platform's delete service: removes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.remove(entity, pk) ? 1 : 0;
        }
        return n;
    }
}
