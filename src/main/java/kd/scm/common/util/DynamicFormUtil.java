/*
 * Links form controls and the data model. It reads the entity rows behind an entry grid's selected
 * rows, and turns query result rows into a TableValueSetter that fills an entry in one batch,
 * matching columns by name.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 动态表单工具
 */
public class DynamicFormUtil {

    /** 分录表格上选中的行 */
    public static List<DynamicObject> getSelectedData(IFormView view, IDataModel model, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>();
        EntryGrid grid = view.getControl(entryKey);
        // getSelectRows returns row indexes, which are looked up in the model under the same key.
        // The grid control and the entry must therefore share entryKey.
        for (int row : grid.getSelectRows()) {
            rows.add(model.getEntryRowEntity(entryKey, row));
        }
        return rows;
    }

    /** 查询行逐行转成分录值：列名加后缀后是分录字段的才赋值 */
    public static TableValueSetter batchBindData(DynamicObjectCollection rows, List<String> properties, String suffix) {
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, Object> e : DynamicObjectUtil.object2MapByQuery(rows.get(i)).entrySet()) {
                // A column is kept only if its name plus the suffix is an entry field: with suffix
                // "_s", column qty goes to qty_s. Row i of the query feeds entry row i.
                if (properties.contains(e.getKey() + suffix)) {
                    vs.set(e.getKey() + suffix, e.getValue(), i);
                }
            }
        }
        return vs;
    }
}
