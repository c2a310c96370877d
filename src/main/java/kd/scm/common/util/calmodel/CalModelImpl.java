package kd.scm.common.util.calmodel;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 按单据数据包的联动计算（caldynamic）计算界面数据；带后缀的分录字段先去掉后缀计算，再写回。
 */
public class CalModelImpl implements ICalModel {
    private final ICalDynamic cal = new CalDynamicFactory().createCal();

    @Override
    public void proChanged(IDataModel model, String entryKey, String propName, String suffix, int row) {
        DynamicObject bill = model.getDataEntity(true);
        String sfx = suffix != null && propName.endsWith(suffix) ? suffix : "";
        if (sfx.isEmpty()) {
            cal.proChanged(bill, entryKey, propName, row);
            return;
        }
        DynamicObject entry = model.getEntryRowEntity(entryKey, row);
        DynamicObject copy = new DynamicObject(new DynamicObjectType(bill.getDynamicObjectType().getName()));
        copy.set("taxtype", bill.get("taxtype"));
        copy.set("curr", bill.get("curr"));
        DynamicObject bare = copy.getDynamicObjectCollection(entryKey).addNew();
        for (String name : new ArrayList<>(entry.getValues().keySet())) {
            if (name.endsWith(sfx)) {
                bare.set(name.substring(0, name.length() - sfx.length()), entry.get(name));
            }
        }
        cal.proChanged(copy, entryKey, propName.substring(0, propName.length() - sfx.length()), 0);
        for (Map.Entry<String, Object> e : bare.getValues().entrySet()) {
            if (entry.containsProperty(e.getKey() + sfx)) {
                entry.set(e.getKey() + sfx, e.getValue());
            }
        }
    }

    @Override
    public void calSum(IDataModel model, String entryKey) {
        cal.calSum(model.getDataEntity(true), entryKey);
    }
}
