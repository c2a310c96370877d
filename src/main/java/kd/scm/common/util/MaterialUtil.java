/*
 * Material helpers. They collect the materials under a group tree, fill entry fields from a chosen
 * material, and load inventory records per material with a preference for one organization.
 * materialChanged copies values along the FIELDS pairs. getMaterialInventoryinfo keys its result
 * by material id as Long.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料工具
 */
public class MaterialUtil {

    /** 分录字段 ← 物料字段 */
    private static final String[][] FIELDS = {{"materialname", "name"}, {"basicunit", "baseunit"},
        {"unit", "purchaseunit"}, {"taxrateid", "taxrate"}};

    /**
     * 物料分组（含下级分组，bd_materialgroup 的 parent）下的物料id（bd_material 的 group）
     */
    public static List<Object> getMaterialByGroup(Object[] groupIds) {
        Set<Object> groups = new HashSet<>();
        for (Object id : groupIds) {
            // Numeric ids become Long, so different number types for the same id collapse into one
            // set element.
            groups.add(id instanceof Number ? (Object) ((Number) id).longValue() : id);
        }
        boolean grown = true;
        // Repeats until a pass adds no new group. Starting from {1}, pass one adds children 2 and
        // 3, pass two adds 4 under 2, and pass three adds nothing. Each pass queries the children
        // of the whole set, and the set only grows, so a cycle in parent links still ends.
        while (grown) {
            grown = false;
            for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "id,parent", new QFilter("parent", "in", groups).toArray())) {
                grown |= groups.add(group.get("id"));
            }
        }
        List<Object> materials = new ArrayList<>();
        // One query fetches the materials of every collected group, including the input groups
        // themselves.
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id", new QFilter("group", "in", groups).toArray())) {
            materials.add(material.get("id"));
        }
        return materials;
    }

    /**
     * 物料变更：分录上有该字段时，带出物料名称、基本单位、采购单位（无采购单位取基本单位）和税率。
     */
    public static void materialChanged(IDataModel model, String propName, DynamicObject material, String entryKey, int row) {
        DynamicObjectType rowType = model.getEntryEntity(entryKey).getDynamicObjectType();
        for (String[] field : FIELDS) {
            Object value = material.get(field[1]);
            // The purchase unit falls back to the base unit when the material has none.
            if (value == null && "unit".equals(field[0])) {
                value = material.get("baseunit");
            }
            // Null values never overwrite existing ones, and a field missing from the entry row
            // type is skipped.
            if (value != null && rowType.getProperty(field[0]) != null) {
                model.setValue(field[0], value, row);
            }
        }
    }

    /**
     * 物料库存信息（bd_materialinventoryinfo：masterid 物料, createorg 组织）：每个物料取该组织的，没有时取不分组织的；
     * 物料id → 库存信息，结果带 materialid。
     */
    public static java.util.Map<Object, DynamicObject> getMaterialInventoryinfo(java.util.Set<Long> materialIds, long orgId, String selector) {
        java.util.Map<Object, DynamicObject> infos = new java.util.HashMap<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("masterid", "in", materialIds);
        for (DynamicObject info : kd.bos.servicehelper.BusinessDataServiceHelper.load("bd_materialinventoryinfo", selector, filter.toArray())) {
            Long materialId = DynamicObjectUtil.getDynamicObjectPk(info, "masterid");
            long org = DynamicObjectUtil.getDynamicObjectPk(info, "createorg");
            // An exact organization match always wins and replaces an earlier fallback. A record
            // with org 0 is taken only when nothing is stored for that material yet. Records for
            // other organizations are ignored.
            if (org == orgId || org == 0L && !infos.containsKey(materialId)) {
                info.set("materialid", materialId);
                infos.put(materialId, info);
            }
        }
        return infos;
    }
}
