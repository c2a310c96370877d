// Stand-in for the platform's push result: success, message, a report per source bill and the target bills
// built (not yet saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills built by the push (stand-in: the provider has nothing to fill, base data is loaded). */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        return new ArrayList<>(targets);
    }

    /** The ids of the target bills built. */
    public java.util.Set<Object> getTargetBillIds() {
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject target : targets) {
            ids.add(target.getPkValue());
        }
        return ids;
    }

    /** Adds a target bill (stand-in: called by the conversion). */
    public void addTarget(DynamicObject target) {
        targets.add(target);
    }
}
