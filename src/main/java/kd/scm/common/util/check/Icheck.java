package kd.scm.common.util.check;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账定义
 */
public interface Icheck {

    /** 收货/入库对账的附加参数，取自对账中心的条件 */
    Map<String, Object> getParamByInstock(DynamicObject checkCenter);

    /** 对账中心的其他条件转成某来源单据的过滤条件 {字段 → {比较符 → 值}} */
    Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entity);
}
