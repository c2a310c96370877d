/*
 * Extension step that puts a column-to-target-entry-field mapping on the context. Several names
 * differ, such as receiveqty to qty and note to entrycomment.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 协同透传字段：明细列（不含后缀）→ 目标单分录字段
 */
public class BatchReceiveGetXHTransferProperty implements IBatchReceiveGetXHTransferProperty {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PurBatchReceiveContext context) {
		// LinkedHashMap keeps the five pairs in insertion order.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("receiveqty", "qty");
		map.put("lot", "lot");
		map.put("proddate", "producedate");
		map.put("duedate", "expirydate");
		map.put("note", "entrycomment");
		context.setTransferPropertyMap(map);
	}
}
