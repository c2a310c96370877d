package kd.scm.pur.formplugin.batchreceive;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 批量收货 获取查询字段
 */
@SdkDeprecated
public interface IBatchReceiveGetSelector extends IPurBatchReceiveExtendPlugin {

}
