/*
 * Extension step that builds the select string from the source entity's header fields, adds its
 * materialentry fields, and stores the result on the context.
 */
package kd.scm.pur.formplugin.batchreceive;

import kd.scm.common.util.DynamicObjectUtil;

/**
 * 查询字段：源单表头字段及物料分录字段
 */
public class BatchReceiveGetSelector implements IBatchReceiveGetSelector {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PurBatchReceiveContext context) {
		String entity = context.getEnttityKey();
		String fields = DynamicObjectUtil.getSelectfields(entity, false);
		context.setSelector(DynamicObjectUtil.getEntrySelectfields(fields, entity, "materialentry", false));
	}
}
