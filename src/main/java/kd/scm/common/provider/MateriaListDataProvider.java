/*
 * Post-processes each page of list data. For every bill whose materialentry value is an entry
 * collection, rows that have a material but a blank materialname get the material's name copied
 * in. Only the returned in-memory rows change; nothing is saved.
 */
package kd.scm.common.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 物料列表数据：物料分录行未录物料名称时取物料的名称显示
 */
public class MateriaListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject bill : rows) {
            // Bills whose list data has no materialentry collection are passed through unchanged,
            // so the inner loop only runs on loaded entry rows.
            if (!(bill.get("materialentry") instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                DynamicObject material = entry.getDynamicObject("material");
                String name = entry.getString("materialname");
                // Null and "" both count as blank; a name of spaces is kept, and rows without a
                // material are left alone.
                if (material != null && (name == null || name.isEmpty())) {
                    entry.set("materialname", material.get("name"));
                }
            }
        }
        return rows;
    }
}
