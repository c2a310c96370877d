package kd.scm.pur.formplugin.batchreceive;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 批量收货 获取外部ERP透传字段
 */
@SdkDeprecated
public interface IBatchReceiveGetEASTransferProperty extends IPurBatchReceiveExtendPlugin {

}
