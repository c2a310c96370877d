package kd.scm.pur.formplugin.batchreceive;

import kd.sdk.annotation.SdkDeprecated;

/**
 * {@link BatchReceiveGetFilter} 批量收货
 * 获取过滤条件
 */
@SdkDeprecated
public interface IBatchReceiveGetFilter extends IPurBatchReceiveExtendPlugin {
	
}
