package kd.scm.common.util.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 默认的对账定义
 */
public class HandCheckImpl implements Icheck {

    /** 入库对账按仓库过滤：对账中心选了仓库时，warehouse 为其id（逗号分隔） */
    @Override
    public Map<String, Object> getParamByInstock(DynamicObject checkCenter) {
        Map<String, Object> params = new HashMap<>(2);
        if (checkCenter.containsProperty("warehouse") && checkCenter.get("warehouse") instanceof DynamicObjectCollection) {
            Object[] ids = DynamicObjectUtil.getMulBaseDataOfId(checkCenter.getDynamicObjectCollection("warehouse"));
            if (ids.length > 0) {
                params.put("warehouse", CommonUtil.objs2str(ids));
            }
        }
        return params;
    }
}
