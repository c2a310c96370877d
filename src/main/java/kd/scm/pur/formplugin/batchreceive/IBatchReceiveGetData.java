package kd.scm.pur.formplugin.batchreceive;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 批量收货 获取收货数据
 */
@SdkDeprecated
public interface IBatchReceiveGetData extends IPurBatchReceiveExtendPlugin {

}
