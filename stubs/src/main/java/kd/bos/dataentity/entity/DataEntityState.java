// Stand-in for the platform's data entity state: which properties count as changed by the user. A property marked
// not biz-changed is left out when the form asks whether its data changed.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<String> notBizChanged = new HashSet<>();

    public void setBizChanged(String property, boolean changed) {
        if (changed) {
            notBizChanged.remove(property);
        } else {
            notBizChanged.add(property);
        }
    }

    public boolean isBizChanged(String property) {
        return !notBizChanged.contains(property);
    }
}
