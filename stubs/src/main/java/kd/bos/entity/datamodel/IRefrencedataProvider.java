// Stand-in for the platform's provider that fills referenced base data into loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntitys, IDataEntityType type);
}
