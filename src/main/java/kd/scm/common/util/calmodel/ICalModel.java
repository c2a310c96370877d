package kd.scm.common.util.calmodel;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 界面数据模型上的数量、单价、税率、折扣、金额联动计算
 */
public interface ICalModel {

    /**
     * 字段变更后重算该分录行；分录字段名带后缀（如 qty1）时传后缀，变更字段名不以它结尾时按无后缀计算
     */
    void proChanged(IDataModel model, String entryKey, String propName, String suffix, int row);

    /**
     * 分录合计到单据头
     */
    void calSum(IDataModel model, String entryKey);
}
