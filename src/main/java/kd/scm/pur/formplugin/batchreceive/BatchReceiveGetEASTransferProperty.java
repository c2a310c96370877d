/*
 * Extension step that puts a column-to-interface-field mapping on the batch-receive context.
 * Warehouse, location and note each map to a field of the same name.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 外部ERP透传字段：明细列（不含后缀）→ 接口字段，传仓库、仓位和备注
 */
public class BatchReceiveGetEASTransferProperty implements IBatchReceiveGetEASTransferProperty {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PurBatchReceiveContext context) {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("warehouse", "warehouse");
		map.put("location", "location");
		map.put("note", "note");
		context.setTransferPropertyMap(map);
	}
}
