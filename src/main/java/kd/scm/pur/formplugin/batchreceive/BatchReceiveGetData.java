/*
 * Loads the source bills for batch receiving and keeps only the material rows whose purchase order
 * line can still be received. process reads the entity key, selector and filter already set on the
 * context, loads matching bills newest first, then passes them to doOtherFilter. doOtherFilter
 * gathers each row's poentryid, queries those order lines and keeps the lines that pass the
 * status, acceptance and available-quantity checks. It then removes the other rows from the loaded
 * bills in place and stores the surviving bills back on the context.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamBillUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurBatchStockHelper;

public class BatchReceiveGetData implements IBatchReceiveGetData {

	private static final long serialVersionUID = -5907798153610230863L;

	@Override
	public void process(PurBatchReceiveContext context) {
		//查询符合条件的源单单据
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(context.getEnttityKey(), context.getSelector(), new QFilter[] { context.getFilter() },
				"billdate desc");
		// doOtherFilter removes rows from these loaded objects, so the array stored next holds
		// trimmed bills, not the rows as loaded.
		dynamicObjects = doOtherFilter(dynamicObjects,context.getCacheParams());    //其他过滤条件
		context.setDynamicObjects(dynamicObjects);
	}

	/**
	 * 自定义的其他过滤条件
	 */
	public DynamicObject[] doOtherFilter(DynamicObject[] dynamicObjects, Map<String, String> cacheParams) {
		// A missing or non-"true" value parses to false, so the current-user restriction is off by
		// default.
		boolean onlylookme = Boolean.parseBoolean(cacheParams.get("onlylookme"));
		List<DynamicObject> newDynList = new ArrayList<>(dynamicObjects.length);
		DynamicObject entry = null;
		DynamicObjectCollection entryCol = null;
		// 单据中采购订单核心单据行ID:收货协同采购订单
		Set<String> coreEntryIds = new HashSet<>(1024);
		for (DynamicObject dyn : dynamicObjects) {
			entryCol = dyn.getDynamicObjectCollection("materialentry");
			for (DynamicObject dynamicObject : entryCol) {
				String poEntryId = dynamicObject.getString("poentryid");
				if (poEntryId != null && !poEntryId.isEmpty()) {
					coreEntryIds.add(poEntryId);
				}
			}
		}
		// With no order line IDs on any row there is nothing to check, so the loaded bills come
		// back unfiltered. This differs from the empty result returned when IDs exist but none
		// qualify.
		if (coreEntryIds.size() <= 0) {
			return dynamicObjects;
		}
		// 根据单据行ID查符合收货条件的 采购订单协同协同:收货协同采购订单
        QFilter orderFilter = new QFilter("materialentry.poentryid", "in", coreEntryIds);   // 核心协同行ID:收货协同采购订单行ID
        // The current user matches as either the order's person or its creator, and this OR group
        // is ANDed onto the line ID filter.
        if (onlylookme){
            // 只看我的
            orderFilter.and(new QFilter("person.user.id", "=", RequestContext.get().getCurrUserId()).or(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId())));
        }
		Map<String, String> customParamMap = new HashMap<>(16);
		List<DynamicObject> orderData = PurBatchStockHelper.queryOrderDataCoreEntryIds(orderFilter, customParamMap);
		Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();
		// 可用真收货基本数量，当被动回写参数=false时候
		Map<String,BigDecimal> orderAvailableQtyMap =
				PurBatchStockHelper.modifyOrderData(orderData);

		// 可用单据行：可收货、可生单
		Set<String> matchOrderEntryIdSet = new HashSet<>(1024);
		for (DynamicObject order : orderData) {
			Object acceptance = order.get("acceptance");
			String poentryid = order.getString("poentryid");
			// A line missing from the quantity map counts as zero, so it fails the quantity check
			// below whenever passive write-back is off.
			BigDecimal availableOrderBasicQty = orderAvailableQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
			boolean entryStatusFlag = !BillEntryStatusEnum.CLOSED.getVal().equals(order.getString("entrystatus"));
			boolean billStatusFlag = !BillStatusEnum.CLOSED.getVal().equals(order.getString("billstatus"));
			// The acceptance check passes when acceptance is unset or false, or when the business
			// type passes MalNewOrderUtils.checkIsGoodsBizTypeId.
			boolean acceptanceFlag = acceptance == null || !(Boolean) acceptance || MalNewOrderUtils.checkIsGoodsBizTypeId((Long) order.get("businesstype"));

			// Only when passive write-back is off must the line also have a positive available
			// quantity. For example, 0 fails and 0.5 passes. Otherwise the status and acceptance
			// checks alone decide.
			if(!ispassivewriteback){
				if (entryStatusFlag && billStatusFlag && acceptanceFlag && availableOrderBasicQty.compareTo(BigDecimal.ZERO) > 0 ) {
					matchOrderEntryIdSet.add(order.getString("poentryid"));
				}
			}else {
				if (entryStatusFlag && billStatusFlag && acceptanceFlag) {
					matchOrderEntryIdSet.add(order.getString("poentryid"));
				}
			}
		}
		/*
		 * 1.订单可用
		 * 2.订单验收
		 * 3.订单行未关闭
		 * 1、2、3存在一个条件不满足，应不展示在该单据上
		 */
		if(!matchOrderEntryIdSet.isEmpty()){
			// If no order line qualified this loop is skipped, and the method returns an empty
			// array.
			for (DynamicObject dyn : dynamicObjects) {
				entryCol = dyn.getDynamicObjectCollection("materialentry");
				//过滤出有效的入库单行
				for (int i = entryCol.size() - 1; i >= 0; i--) {
					entry = entryCol.get(i);
					String poEntryId = entry.getString("poentryid");
					if (!matchOrderEntryIdSet.contains(poEntryId)) {
						entryCol.remove(entry);
					}
				}
				// A bill whose rows were all removed is dropped entirely.
				if (!entryCol.isEmpty()) {
					//存在符合条件订单行的入库单头
					newDynList.add(dyn);
				}
			}
		}
		return newDynList.toArray(new DynamicObject[] {});
	}

}
