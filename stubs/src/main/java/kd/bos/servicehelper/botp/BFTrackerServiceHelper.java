// Stand-in for the platform's bill-flow tracker: the stored target bills pushed from the given source bills
// (links "botp_link" {source, sid, target, tid}, written by the conversion or given in a run file).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (DynamicObject link : Store.all("botp_link")) {
            String target = link.getString("target");
            if (sourceEntity.equals(link.getString("source")) && Arrays.asList(sourceIds).contains(link.getLong("sid"))
                    && Store.get(target, link.get("tid")) != null) {
                out.computeIfAbsent(target, k -> new HashSet<>()).add(link.getLong("tid"));
            }
        }
        return out;
    }
}
