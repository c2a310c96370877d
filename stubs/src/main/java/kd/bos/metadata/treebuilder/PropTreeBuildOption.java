// Stand-in for the platform's field-tree options: base-data ids, entries, entry keys as prefixes.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includeBDPropPK;
    private boolean includeChildEntity;
    private boolean includeEntryEntityAsKeyPrefix;

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
