/*
 * Lists the field names of one entry on a form, taken from cached entity metadata, so callers can
 * build column lists for that entry.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 表单元数据
 */
public class MetaDataUtil {

    /** 表单某分录的字段标识（不含 id、seq），可再添加 */
    public static List<String> getColumnKey(String formId, String entryKey) {
        List<String> keys = new ArrayList<>();
        // A property that is not an EntryProp fails the instanceof check, so the method returns an
        // empty list instead of throwing.
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(formId).getProperties().get(entryKey);
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    keys.add(p.getName());
                }
            }
        }
        return keys;
    }
}
