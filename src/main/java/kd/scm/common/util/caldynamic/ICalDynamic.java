package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购单据的数量、单价、税率、折扣、金额联动计算
 */
public interface ICalDynamic {

    /**
     * 字段变更后，重算该分录行上依赖它的字段
     */
    void proChanged(DynamicObject bill, String entryKey, String propName, int row);

    /**
     * 分录合计到单据头
     */
    void calSum(DynamicObject bill, String entryKey);
}
