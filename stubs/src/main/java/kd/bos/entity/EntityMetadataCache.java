// Stand-in for the platform's entity metadata cache: types are read from the form metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityKey) {
        return Metadata.entityType(entityKey);
    }
}
