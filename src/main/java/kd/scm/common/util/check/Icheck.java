package kd.scm.common.util.check;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账定义
 */
public interface Icheck {

    /** 收货/入库对账的附加参数，取自对账中心的条件 */
    Map<String, Object> getParamByInstock(DynamicObject checkCenter);
}
