/*
 * One batch-receive step. Steps pass data to each other only through the context given to process.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.io.Serializable;

/**
 * 批量收货扩展步骤：在共享的上下文上执行
 */
public interface IPurBatchReceiveExtendPlugin extends Serializable {

	void process(PurBatchReceiveContext context);
}
