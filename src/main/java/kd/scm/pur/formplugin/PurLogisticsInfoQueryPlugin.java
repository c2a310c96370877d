/*
 * Loads purchasing status information for three supplier-side bill types and passes the matching
 * bills to the inherited display logic. It also fetches courier tracking for an entry row the user
 * clicks. allotClickDynamicData builds one shared filter: an optional id list from the custom
 * parameter "pkidcoll" and bill status "C". For each entity it then adds the orgs the user has
 * permission for and the inherited filters, and for orders it also follows the tracked downstream
 * scp_saloutstock bills. afterCreateNewData runs the query once over a default one-month window
 * unless the page cache marks a button query. The "bar_querystart" button sets that mark and
 * reruns the query.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.GenericLogisticsInfoQueryUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 采购动态信息查询，包括业务单据和物流单据。
 * 
 */
public final class PurLogisticsInfoQueryPlugin extends PurGenericLogisticsInfoQueryPlugin implements RowClickEventListener {
	
	/**
	 * Used by entryRowClick to record the outgoing courier query map and the returned tracks.
	 */
	private static Log log = LogFactory.getLog(PurLogisticsInfoQueryPlugin.class);

	@Override
	public String[] getEntityKeys() {
		// allotClickDynamicData queries these keys in this order, and each one needs an entry in
		// its scpToPurKey map so the permission lookup gets a pur-side key.
		return new String[] { "scp_order", "scp_saloutstock", "scp_receive" };
	}
	
	@Override
	protected void allotClickDynamicData() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Shared by all three entity queries; its "org" entry is replaced on each loop pass, while
		// "id" and "billstatus" stay the same.
		Map<String, Map<String, Object>> commonFilterMap = new HashMap<String, Map<String, Object>>(4);
		Map<String,Object> param = parameter.getCustomParams();
        // Each id is parsed from its toString form, so string or numeric elements both work; a
        // non-numeric element throws NumberFormatException and stops the whole query.
        if(null != param.get("pkidcoll")){
        	List<String> pks = (List<String>) param.get("pkidcoll");
        	Set<Long> idSet = new HashSet<>(1024);
        	for(Object id : pks){
        		idSet.add(Long.parseLong(id.toString()));
        	}
        	HashMap<String,Object> pkIdMap = new HashMap<>();
        	pkIdMap.put("in", idSet);
    		commonFilterMap.put("id", pkIdMap);
        }
		
		Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>();
		List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
		HashMap<String,Object> statusMap = new HashMap<>();
		statusMap.put("=", "C");
		commonFilterMap.put("billstatus", statusMap);
		// Permissions are checked against the matching purchasing entity, e.g. scp_receive is
		// checked as pur_receive.
		Map<String,String> scpToPurKey = new HashMap<>(3);
		scpToPurKey.put("scp_order", "pur_order");
		scpToPurKey.put("scp_saloutstock", "pur_saloutstock");
		scpToPurKey.put("scp_receive", "pur_receive");
		//销售单、发货通知单、入库单
		for (String entityKey : this.getEntityKeys()) {
			// filterMap is reused, so it is cleared to drop the previous entity's filters; the
			// common entries go in first, so an assembleFilterValue entry with the same key
			// replaces them.
			filterMap.clear();
			Map<String,Object> orgMap = new HashMap<String,Object>(10);
			// 权限代码
			List<Long> orglist = OrgUtil.getUserHasPermissionOrgs(scpToPurKey.get(entityKey));
			orgMap.put("in", orglist);
			commonFilterMap.put("org", orgMap);
			filterMap.putAll(commonFilterMap);
			filterMap.putAll(assembleFilterValue(entityKey));
			List<DynamicObject> queryResult = InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), filterMap);
			dynamicObjects.addAll(queryResult);
			
			// For orders found, their tracked downstream shipments are also loaded through
			// the scp_saloutstock query. That extra query filters by id only, not by date, org or
			// status.
			if(entityKey.equalsIgnoreCase("scp_order") && queryResult.size()>0) {
				Map<String, Map<String, Object>> shipmentFilterMap = new HashMap<String, Map<String, Object>>();
				List<Long> orderIds = queryResult.stream().map(x->x.getLong("id")).collect(Collectors.toList());
				// Returns target entity keys mapped to the ids of bills tracked as pushed from
				// these orders; only the scp_saloutstock ids are used.
				Map<String,HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("scp_order",orderIds.toArray(new Long[0])); 
				if(targetBills !=null && targetBills.get("scp_saloutstock") != null) {
					Set<Long> outStockids = targetBills.get("scp_saloutstock");
					Map<String,Object> idMap = new HashMap<>();
					idMap.put("in", outStockids);
					shipmentFilterMap.put("id", idMap);	
					dynamicObjects.addAll(InfoQueryUtil.queryDynamicData("scp_saloutstock", InfoQueryUtil.assembleSelectFlied("scp_saloutstock"), shipmentFilterMap));
				}
			}
		}
		// When all queries come back empty, the user is prompted to change the conditions and the
		// display is cleared.
		if (dynamicObjects.size() > 0) {
			this.allotDynamicData(dynamicObjects);
		} else {
			this.getView().showMessage(
					ResManager.loadKDString("没有查询到数据，重新输入查询条件。", "PurLogisticsInfoQueryPlugin_0", "scm-pur-formplugin", new Object[0]));
			this.clearData();
		}

	}
	
	@Override
	public void initialize() {

		super.initialize();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the "tbmain" toolbar so that itemClick receives "bar_querystart".
		addItemClickListeners(new String[] {"tbmain"});
		EntryGrid grid = this.getView().getControl("entryentity");
	    grid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A null mark (first open) or "0" means no button query yet, so the dates are set to the
		// start of the day one month before now and the start of today, and the query runs.
		String isClick = this.getPageCache().get("isclickquery");
		if(isClick==null || "0".equals(isClick)) {
			Date nowDate = TimeServiceHelper.now();
			this.getModel().setValue("flog_startdate",
					DateUtil.formatStartDate(DateUtil.addMonth(nowDate, -1)));
			this.getModel().setValue("flog_enddate", DateUtil.formatStartDate(nowDate));
			allotClickDynamicData();
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar_querystart":
			// Storing "1" makes a later afterCreateNewData skip both the default dates and the
			// automatic query.
			this.getPageCache().put("isclickquery", "1");
			allotClickDynamicData();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid grid  = (EntryGrid) evt.getSource();
		IDataModel model = grid.getModel();
		String entryKey = grid.getKey();
		if("entryentity".equals(entryKey)) {
			// Only the first selected row is read, so at least one row must be selected.
			int[] selectedRows = grid.getEntryState().getSelectedRows();
			DynamicObjectCollection entryRows = model.getEntryEntity(entryKey);
			DynamicObject dynamicObject = entryRows.get(selectedRows[0]);
			if(dynamicObject!=null) {
				Map<String, Object> queryLogMap = new HashMap<>();
				Map<String, Object> plainObject2Map = DynamicObjectUtil.plainObject2Map(dynamicObject);
				// Only rows that carry both a waybill number and a logistics supplier get a
				// courier query: "com" is the supplier number, "num" the waybill, and "phone" is
				// added only when the receiver phone is non-blank.
				if(plainObject2Map.containsKey("logbillno") && plainObject2Map.containsKey("logsupplier")) {
					DynamicObject logsupplier = dynamicObject.getDynamicObject("logsupplier");
					if(logsupplier!=null) {
						queryLogMap.put("com", logsupplier.get("number"));
					}
					queryLogMap.put("num", dynamicObject.get("logbillno"));
					if(dynamicObject.containsProperty("recphone")) {
						String recphone = dynamicObject.getString("recphone");
						if(StringUtils.isNotBlank(recphone)) {
							queryLogMap.put("phone", recphone);
						}
					}
					// The shared utility gets the map and the row before the query, so it can add
					// further entries taken from the row.
					GenericLogisticsInfoQueryUtil.putKuaidi100Maps(queryLogMap, dynamicObject);
					// 外部物流查询
					log.info(this.getClass().getName()+queryLogMap);
					List<Map<String, Object>> resultData = this.queryLogData(queryLogMap);
					log.info(this.getClass().getName()+resultData);
					this.allotLogDynamicData(resultData);
				}
			}
		}
	}
	
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// Calls the interface's default entryRowClick rather than this class's override, so a
		// double click does not start the courier query.
		RowClickEventListener.super.entryRowClick(evt);
	}
}
