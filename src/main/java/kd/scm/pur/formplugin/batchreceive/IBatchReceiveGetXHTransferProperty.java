package kd.scm.pur.formplugin.batchreceive;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 批量收货 获取协同数据
 * 获取协同透传字段
 */
@SdkDeprecated
public interface IBatchReceiveGetXHTransferProperty extends IPurBatchReceiveExtendPlugin {

}
