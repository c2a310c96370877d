/*
 * Matches approved return requests against the receipt or inbound rows that delivered the same
 * purchase order lines, then pushes the chosen quantities into return bills. On first load the
 * page either locks the passed request ids and loads them or opens a query page, and the request
 * lines fill the head grid. Clicking head rows reloads the detail grid with the matching source
 * rows and spreads the requested totals across them. The push button validates the quantities and
 * opens a conversion list page; its close callback runs doPush, whose settings and result handling
 * depend on the business type and the configured integration. The page cache carries the shared
 * state between these steps: filters, the locked ids, the source kind, the business type, the
 * per-order-line totals and the return type.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.BotpServiceFactory;
import kd.scm.common.service.botp.entity.BotpPushArgs;
import kd.scm.common.service.botp.entity.BotpResult;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.pur.common.util.PurBizTypeUtil;

/**
 * Abstract form plugin: subclasses supply the extra source columns through selectMorePurInstock
 * and selectMorePurReceipt and may override the protected filter and bill type methods.
 */
public abstract class AbstractPurReturnMatchPlugin extends AbstractFormPlugin
		implements HyperLinkClickListener, RowClickEventListener {

	private final static Log log = LogFactory.getLog(AbstractPurReturnMatchPlugin.class.getName());

	/**
	 * confirmCallBack reopens the push list page only for a message box closed with this callback
	 * id and a Yes answer.
	 */
	private static final String CONFIRMCALLBACK = "ConfirmCallBack";
	// 可退数量列
	protected static final String RECEIVEQTY = "receiveqty";
	protected static final String OPENSOURCE = "opensource";

	/** 单据下推：botp单据列表 */
	protected static final String ACTION_BOTPLIST = "botpList";
	/**
	 * 标准供应链：botp单据列表
	 */
	protected static final String ACTION_BOTPLIST_CQ = "botpListcq";

	/** 页面弹出标记的缓存key格式，%S 为页面id */
	protected static String poped_flag = "scm_pur_return_match_%S";

	/** 源单实体标识 */
	protected static final String SOURCE_ENTITY_KEY = "source";
	/**
	 * 打开源单查询条件界面 关闭时回调
	 */
	protected static final String ACTION_QUERYFILTER = "queryfilter";
	/** 是否商品类型业务类型 */
	private static final String ISGOODSBIZTYPE = "isGoodsBizType";

	/** 业务类型id */
	private static final String BUSINESSTYPE = "businesstype";
	/**
	 * 无需补偿标识
	 */
	private static final String RETURN_NO_COMPENSATION = "3";

	/**
	 * 补货申请明细页签
	 */
	protected static final String HEAD_ENTRY_ENTITY = "head_entryentity";
	/**
	 * 源单明细页签
	 */
	protected static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
	/**
	 * 源单明细字段后缀
	 */
	protected static final String SUFFIX_DETAIL = "1";
	/**
	 * 多个字符拼接符
	 */
	public static final String PARTITION = "_";

	/**
	 * Fields copied to each pushed row; the detail grid holds each one under the lower-cased name plus "1".
	 */
	private static final String[] VALID_PRO = { "warehouse", "location", "unit", "basicUnit" };

	/**
	 * Toolbar tbmain item clicks reach beforeItemClick. Both grids send row clicks to
	 * entryRowClick and hyperlink clicks to hyperLinkClick, but entryRowClick acts only on head
	 * grid clicks.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[] { "tbmain" });
		EntryGrid headGrid = this.getView().getControl(HEAD_ENTRY_ENTITY);
		headGrid.addRowClickListener(this);
		headGrid.addHyperClickListener(this);

		EntryGrid detailGrid = this.getView().getControl(DETAIL_ENTRY_ENTITY);
		detailGrid.addHyperClickListener(this);
		detailGrid.addRowClickListener(this);
	}

	/**
	 * Decides on the first creation of this page how the data is loaded: from the filter values
	 * already set, from a locked list of request ids, or through the query page.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		IPageCache cache = this.getPageCache();
		super.afterCreateNewData(e);

		// The key contains the page id, so the flag is per page and the loading below runs once
		// for each page.
		String cacheKey = String.format(poped_flag, this.getView().getPageId());
		String poped = cache.get(cacheKey);

		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();

		// With a customfilter parameter the query uses only the filter values already in the page
		// cache, and no ids are locked.
		if (!"1".equals(poped)) {
			this.getPageCache().put(cacheKey, "1");
			if (customParams.containsKey("customfilter")) {
				this.allotDynamicData();
			} else {
				Object billid = customParams.get("billid");
				// The billid parameter is expected to be a list of request id strings; the same
				// list is read again in pageRelease to release the locks.
				List<String> billIdList = (List<String>) billid;

				// 业务类型id
				Object businessTypeId = customParams.get(BUSINESSTYPE);
				if (businessTypeId != null) {
					// The cached business type is read later by openCommonBotpListPage and doPush
					// to tell the goods and fee business types apart.
					cache.put(BUSINESSTYPE, businessTypeId.toString());
				}
				if (null != billIdList && billIdList.size() > 0) {

					// Every id is locked under the pur_return_match key with baritemap1 as the
					// operation, so a second page working on any of the same requests is refused;
					// duplicate ids fold into one entry of the set.
					Set<String> mutexIdSet = new HashSet<>(billIdList);
					// 加锁
					final Map<String, Boolean> batchRequest = MutexUtil.batchRequest(mutexIdSet, "pur_return_match",
							"baritemap1");
					// If any id could not be locked, the whole id set is released and loading
					// stops with a business exception, so the page never works with only part of
					// the requests locked.
					for (Map.Entry<String, Boolean> booleanEntry : batchRequest.entrySet()) {
						if (!booleanEntry.getValue()) {
							//释放
							MutexUtil.batchRelease(mutexIdSet, "pur_return_match","baritemap1");
							throw new KDBizException(
									ResManager.loadKDString("已有单据在快速退货中，请稍后执行。",
											"AbstractPurReturnMatchPlugin_0", "scm-pur-formplugin", new Object[0]));
						}
					}

					log.info("AbstractPurReturnMatchPlugin: billIdList:" + SerializationUtils.toJsonString(billIdList));
					// Caching the ids as JSON has three effects: assembleQueryFilter limits the
					// query to them, validateData demands that every head row is selected, and
					// auditEntityAndWriteBack passes them as the billid operate variable.
					cache.put("billid", SerializationUtils.toJsonString(billIdList));

					if (customParams.get("returnType") != null) {
						// The cached source decides the source kind: "2" means receipts, and any
						// other value means inbound bills (see assembleSourceEntityKey and
						// getBotpBillType).
						cache.put("source", String.valueOf(customParams.get("returnType")));
					}
					this.allotDynamicData();
				} else {
					// With no ids and no custom filter, the user picks filters on the modal query
					// page, and closedCallBack loads the data under ACTION_QUERYFILTER.
					this.openQueryFilterPage(new HashMap<String, Object>(8));
				}
			}
		}

	}

	/**
	 * After every binding all head rows are selected. If the detail grid is still empty, it is
	 * filled from the order lines of all head rows, so the page opens with the full matching.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid headEntry = this.getControl(HEAD_ENTRY_ENTITY);
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(HEAD_ENTRY_ENTITY);
		int[] rowIndex = new int[dynamicObjectCollection.size()];
		for (int num = 0; num < dynamicObjectCollection.size(); num++) {
			rowIndex[num] = num;
		}
		// Selecting every row by default means validateData sees a full selection unless the user
		// changes it. The whole-bill check for after-sale requests depends on that.
		headEntry.selectRows(rowIndex, 0);
		// Example: head rows with poentryid 101, 101 and 0 give the set {101}; a blank id or "0"
		// has no order line to match.
		if (this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY).isEmpty()) {
			Set<String> poEntryIds = new HashSet<String>(rowIndex.length);
			DynamicObjectCollection col = this.getModel().getEntryEntity(HEAD_ENTRY_ENTITY);
			for (int i = 0; i < rowIndex.length; i++) {
				String poentryid = col.get(rowIndex[i]).getString("poentryid");
				if (StringUtils.isNotEmpty(poentryid) && !"0".equals(poentryid)) {
					poEntryIds.add(poentryid);
				}
			}
			// An empty set is only logged here; it is still passed to bindDetailEntityData.
			if (CollectionUtils.isEmpty(poEntryIds)) {
				log.info("查询不到对应的订单分录Id(poEntryId),selectedIndexs={}", JacksonJsonUtil.toJSON(rowIndex));
			}
			this.bindDetailEntityData(poEntryIds);
		}
	}

	/**
	 * Releases the locks taken in afterCreateNewData, using the same id list, key and operation
	 * name.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);

		// 释放锁
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object billId = customParams.get("billid");
		List<String> billIdList = (List<String>) billId;
		// A page opened without ids took no lock, so there is nothing to release.
		if (billIdList == null || billIdList.isEmpty()){
			return;
		}
		// Removing the cached ids also ends the after-sale mode that validateData and
		// assembleQueryFilter read.
		this.getPageCache().remove("billid");
		Set<String> mutexIdSet = new HashSet<>(billIdList);
		MutexUtil.batchRelease(mutexIdSet, "pur_return_match", "baritemap1");
	}

	/**
	 * 打开查询过滤界面
	 * 
	 * @param map
	 */
	public void openQueryFilterPage(Map<String, Object> map) {
		// The filter values picked there come back to closedCallBack under ACTION_QUERYFILTER and
		// are copied into the page cache.
		this.getView()
				.showForm(BillFormUtil.assembleShowDynamicFormParam("pur_returnquery", map,
						new CloseCallBack(this, ACTION_QUERYFILTER), ShowType.Modal));
	}

	/**
	 * 动态分配数据
	 */
	public void allotDynamicData() {
		// Removing the cached totals is needed because bindEntityData adds the head quantities
		// onto whatever totals it finds. Without this, every reload would count the same request
		// lines again.
		this.clearData();
		this.getPageCache().remove("entryIdAndQtyMap");
		IFormView view = this.getView();
		// Sorting by bill number descending and then entry sequence keeps the lines of one request
		// together in the head grid.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pur_request",
				this.assemblePurRequestSelectFilds("pur_request"), this.assembleQueryFilter(),
				"billno desc,materialentry.seq");

		// With no match, both grids stay empty and only a notice is shown.
		if (dynamicObjects == null || dynamicObjects.isEmpty()) {
			clearData();
			view.updateView();
			view.showMessage(ResManager.loadKDString("暂无相关数据。", "AbstractPurReturnMatchPlugin_1",
					"scm-pur-formplugin", new Object[0]));
			return;
		}
		// The model data is rebuilt and the head rows are created between beginInit and endInit;
		// updateView then sends the new state to the client.
		this.getModel().beginInit();
		this.getModel().createNewData();
		this.bindEntityData(dynamicObjects, HEAD_ENTRY_ENTITY,"");
		EntryGrid headEntry = this.getControl(HEAD_ENTRY_ENTITY);
		// 清除分录状态，取消分录单元格勾选
		headEntry.clearEntryState();
		this.getModel().endInit();
		this.getView().updateView();
	}

	public void bindEntityData(DynamicObjectCollection dynamicObjects, String entityKey, String suffix) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		List<String> propertiesentity = DynamicObjectUtil
				.getEntryentityProperties(model.getEntityEntity(entityKey).getDynamicObjectType());
		// rowCount is the row index in the value setter and matches the order in which
		// batchCreateNewEntryRow creates the rows.
		int rowCount = 0;
		TableValueSetter vs = new TableValueSetter();
		String entryIdAndQtyMapCache = this.getPageCache().get("entryIdAndQtyMap");
		// 补货申请单分录Id对应的数量
		Map<String, BigDecimal> entryIdAndQtyMap;
		// The map is rebuilt from the page cache on every call. A detail pass changes only this
		// local copy, so each rebinding of the detail grid starts again from the full totals. A
		// head pass starts from no totals, as allotDynamicData clears them.
		if (entryIdAndQtyMapCache == null) {
			entryIdAndQtyMap = new HashMap<>();
		} else {
			entryIdAndQtyMap = SerializationUtils.fromJsonString(entryIdAndQtyMapCache, Map.class);
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
			for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
				// A query column is copied only when the grid has a field named the column name
				// plus the suffix; other columns are dropped. billid is stored under billid plus
				// the suffix, the same way as any other column.
				if (propertiesentity.contains(entry.getKey() + suffix) && !"billid".equals(entry.getKey())) {
					vs.set(entry.getKey() + suffix, entry.getValue(), rowCount);
				} else if (propertiesentity.contains(entry.getKey() + suffix) && "billid".equals(entry.getKey())) {
					vs.set("billid" + suffix, entry.getValue(), rowCount);
				}
			}
			// Head pass: the qty of each request line is added onto the running total of its order
			// line.
			if (HEAD_ENTRY_ENTITY.equals(entityKey)) {
				BigDecimal requestQty = entryIdAndQtyMap.get(dynamicObject.getString("poentryid"));
				if (requestQty == null) {
					requestQty = BigDecimal.ZERO;
				}
				entryIdAndQtyMap.put(dynamicObject.getString("poentryid"), dynamicObject.getBigDecimal("qty").add(requestQty));
			} else if (DETAIL_ENTRY_ENTITY.equals(entityKey)) {
				// Detail pass: each source row gets at most its own qty, and the rest of the total
				// carries on to the next row with the same order line.
				BigDecimal requestQty = entryIdAndQtyMap.get(dynamicObject.getString("poentryid"));
				BigDecimal recQty = dynamicObject.getBigDecimal("qty");
				// When the remaining total equals the row qty, the else branch gives the same
				// result: the row takes the full amount and the total drops to zero.
				if (requestQty.compareTo(recQty) > 0) {
					vs.set("receiveqty" + suffix, recQty, rowCount);
					entryIdAndQtyMap.put(dynamicObject.getString("poentryid"), requestQty.subtract(recQty));
				} else {
					vs.set("receiveqty" + suffix, requestQty, rowCount);
					entryIdAndQtyMap.put(dynamicObject.getString("poentryid"), BigDecimal.ZERO);
				}
			}

			rowCount++;
		}
		// Only a head pass writes the totals back, so detail passes always start again from the
		// full requested amounts.
		if (HEAD_ENTRY_ENTITY.equals(entityKey)) {
			this.getPageCache().put("entryIdAndQtyMap", SerializationUtils.toJsonString(entryIdAndQtyMap));
		}

		// All rows are created in one batch after every value has been collected.
		model.batchCreateNewEntryRow(entityKey, vs);
	}

	/**
	 * Builds one filter with two fixed conditions: the request is audited and its confirm status
	 * is not finished. Every filter value present in the page cache adds one more condition. The
	 * ids (supplier, org, material, bill ids) must be numeric strings, otherwise Long.valueOf
	 * throws NumberFormatException.
	 */
	public QFilter[] assembleQueryFilter() {
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		qFilter.and(new QFilter("cfmstatus", "!=", ReturnStatusEnum.FINISH.getVal()));
		String supplier = this.getPageCache().get("supplier");
		if (null != supplier && !supplier.isEmpty()) {
			qFilter.and(new QFilter("supplier", "=", Long.valueOf(supplier)));
		}
		// billdate sets the upper date bound and billdatefrom the lower one; both bounds are
		// inclusive.
		String billDate = this.getPageCache().get("billdate");
		if (null != billDate && !billDate.isEmpty()) {
			qFilter.and(new QFilter("billdate", "<=", DateUtil.string2date(billDate, null)));
		}
		String billDateFrom = this.getPageCache().get("billdatefrom");
		if (null != billDateFrom && !billDateFrom.isEmpty()) {
			qFilter.and(new QFilter("billdate", ">=", DateUtil.string2date(billDateFrom, null)));
		}
		String rcvOrg = this.getPageCache().get("rcvorg");
		// The rcvorg value filters on the request's org field.
		if (null != rcvOrg && !rcvOrg.trim().isEmpty()) {
			qFilter.and(new QFilter("org", "=", Long.valueOf(rcvOrg)));
		}
		String material = this.getPageCache().get("material");
		if (null != material && !material.isEmpty()) {
			qFilter.and(new QFilter("materialentry.material", "=", Long.valueOf(material)));
		}
		String pobillno = this.getPageCache().get("pobillno");
		if (null != pobillno && !pobillno.trim().isEmpty()) {
			qFilter.and(new QFilter("materialentry.pobillno", "=", pobillno));
		}
		// The cached JSON id list from afterCreateNewData becomes an "in" condition on the primary
		// key.
		String billId = this.getPageCache().get("billid");
		if (billId != null) {
			List<String> billIdList = SerializationUtils.fromJsonString(billId, List.class);
			if (null != billIdList && billIdList.size() > 0) {
				List<Long> pkIdList = new ArrayList<>();
				billIdList.forEach(id -> pkIdList.add(Long.valueOf(id)));
				qFilter.and(new QFilter("id", "in", pkIdList));
			}
		}
		return new QFilter[] { qFilter };
	}

	/**
	 * The aliases are the names bindEntityData matches against the head grid fields. qty feeds the
	 * totals per order line, and poentryid links a request line to its source rows. Any other
	 * entity key selects "*".
	 */
	public String assemblePurRequestSelectFilds(String entityKey) {
		String selectFields = "*";
		switch (entityKey) {
		case "pur_request":
			selectFields = "id billid,billno,billdate,org.id org,purorg.id purorg,supplier.id supplier,"
					+ "supplier.name suppliername,supplier.number suppliernumber,replenishtype,platform,cfmstatus,"
					+ "materialentry.id entryid,materialentry.material.id material,materialentry.materialdesc materialdesc,"
					+ "materialentry.qty qty,materialentry.unit.id unit,materialentry.basicunit.id basicunit,"
					+ "materialentry.basicqty,materialentry.warehouse warehouse,materialentry.invorg invorg,"
					+ "materialentry.pobillno pobillno,materialentry.pobillid pobillid,materialentry.poentryid poentryid,"
					+ "materialentry.srcbillid srcbillid,materialentry.srcentryid srcentryid,materialentry.taxprice taxprice,"
					+ "materialentry.taxamount taxamount,materialentry.goods goods";
			break;
		default:
			break;
		}
		return selectFields;
	}

	/**
	 * The aliases become detail grid fields once the suffix "1" is added, for example qty to qty1
	 * and srcentryid to srcentryid1. Extra subclass columns are appended only if they start with a
	 * comma and do not end with one: ",a.b c" is added, while "a.b c" or ",a.b c," is ignored.
	 */
	public String assembleSelectFilds(String entityKey) {
		String selectFields = "*";
		switch (entityKey) {
		case "pur_instock":
			selectFields = "id billid,billno,billdate,org.id org,purorg.id purorg,supplier.id supplier,"
					+ "supplier.name suppliername,supplier.number suppliernumber,materialentry.id entryid,"
					+ "materialentry.material.id material,materialentry.materialdesc materialdesc,materialentry.qty qty,"
					+ "materialentry.unit.id unit,materialentry.basicunit.id basicunit,materialentry.basicqty,"
					+ "materialentry.warehouse warehouse,materialentry.location location,materialentry.pobillno pobillno,"
					+ "materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.srcbillid srcbillid,"
					+ "materialentry.srcentryid srcentryid";
			// The receipt column list differs from the inbound one: it includes isreturn and goods
			// and leaves out location.
			String selectMorePurInstock = this.selectMorePurInstock();
			if (StringUtils.isNotEmpty(selectMorePurInstock) && selectMorePurInstock.startsWith(",")
					&& !selectMorePurInstock.endsWith(",")) {
				selectFields = selectFields + selectMorePurInstock;
			}
			break;

		case "pur_receipt":
			// isreturn is selected because assembleQFilterBySelectFilds filters receipts on it.
			selectFields = "id billid,billno,billdate,org.id org,purorg.id purorg,supplier.id supplier,"
					+ "supplier.name suppliername,supplier.number suppliernumber,isreturn,materialentry.id entryid,"
					+ "materialentry.material.id material,materialentry.materialdesc materialdesc,materialentry.qty qty,"
					+ "materialentry.unit.id unit,materialentry.basicunit.id basicunit,materialentry.basicqty,"
					+ "materialentry.warehouse warehouse,materialentry.pobillno pobillno,"
					+ "materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.srcbillid srcbillid,"
					+ "materialentry.srcentryid srcentryid,materialentry.goods goods";
			String selectMorePurReceipt = this.selectMorePurReceipt();
			if (StringUtils.isNotEmpty(selectMorePurReceipt) && selectMorePurReceipt.startsWith(",")
					&& !selectMorePurReceipt.endsWith(",")) {
				selectFields = selectFields + selectMorePurReceipt;
			}
			break;
		default:
			break;
		}
		return selectFields;

	}

	/**
	 * 查询入库单需要多余字段
	 * 
	 * @return
	 */
	public abstract String selectMorePurInstock();

	/**
	 * 查询收货单需要多余字段
	 * 
	 * @return
	 */
	public abstract String selectMorePurReceipt();

	/**
	 * 获取单据转换规则
	 * 
	 * @param checkIsFeeBizType 费用协议业务点标记
	 * @return String
	 */
	protected String getBotpBillType(boolean checkIsFeeBizType) {
		// 费用协议业务类型直接使用验收单
		if (checkIsFeeBizType) {
			// The fee business type always uses this bill type, whatever the cached source kind.
			return "pm_puracceptbill";
		}
		// The result is used as both the source and the target entity of the conversion list: "2"
		// gives the receive bill type, and any other value or no value gives the inbound bill
		// type.
		String source = this.getPageCache().get(SOURCE_ENTITY_KEY);
		StringBuilder stringBuilder = new StringBuilder();
		if (null == source) {
			stringBuilder.append("im_purinbill");
		} else {
			switch (source) {
			case "1":
				stringBuilder.append("im_purinbill");
				break;
			case "2":
				stringBuilder.append("im_purreceivebill");
				break;
			default:
				stringBuilder.append("im_purinbill");
				break;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Uses the same mapping as getBotpBillType, but returns the purchase-side entity. That entity
	 * is what bindDetailEntityData queries, what the detail bill-number links open, and what picks
	 * inware or receive in openCommonBotpListPage.
	 */
	protected String assembleSourceEntityKey() {
		String source = this.getPageCache().get(SOURCE_ENTITY_KEY);
		StringBuilder stringBuilder = new StringBuilder();
		if (null == source) {
			stringBuilder.append("pur_instock");
		} else {
			switch (source) {
			case "1":
				stringBuilder.append("pur_instock");
				break;
			case "2":
				stringBuilder.append("pur_receipt");
				break;
			default:
				stringBuilder.append("pur_instock");
				break;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Here "selected" means a non-zero return quantity, not a grid selection. The field
	 * receiveqty1 is read whatever entryKey is, so only the detail grid fits.
	 */
	public List<DynamicObject> getSelectedData(String entryKey) {
		List<DynamicObject> selectDynaObj = new ArrayList<>();
		DynamicObjectCollection col = this.getModel().getEntryEntity(entryKey);
		for (DynamicObject dynamicObject : col) {
			if (dynamicObject.getBigDecimal("receiveqty1").compareTo(BigDecimal.ZERO) != 0) {
				selectDynaObj.add(dynamicObject);
			}
		}

		return selectDynaObj;
	}

	/**
	 * The grid and the clicked field decide which bill opens. Any other hyperlink field leaves
	 * entityKey null, and showBillForm then does nothing.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		EntryGrid grid = (EntryGrid) hyperLinkClickEvent.getSource();
		String gridKey = grid.getKey();
		Object val = null;
		String entityKey = null;
		String property = hyperLinkClickEvent.getFieldName();
		String source = this.getPageCache().get(SOURCE_ENTITY_KEY);
		// Only "2" maps to pur_receipt here. Any other value, including no cached value, opens
		// pur_instock, the same default as assembleSourceEntityKey.
		String entity = "2".equals(source) ? "pur_receipt" : "pur_instock";
		// On the head grid, billno opens the return request and pobillno opens the purchase order.
		if (HEAD_ENTRY_ENTITY.equals(gridKey)) {
			val = grid.getModel().getValue(property);
			if ("billno".equals(property)) {
				entityKey = "pur_request";
			} else if ("pobillno".equals(property)) {
				entityKey = "pur_order";
			}
			this.showBillForm(val, entityKey);
		}
		// On the detail grid, billno1 opens the receipt or inbound bill, picked by the same "2"
		// rule as assembleSourceEntityKey.
		if (DETAIL_ENTRY_ENTITY.equals(gridKey)) {
			val = grid.getModel().getValue(property);
			if ("billno1".equals(property)) {
				entityKey = entity;
			} else if ("pobillno1".equals(property)) {
				entityKey = "pur_order";
			}
			this.showBillForm(val, entityKey);
		}

	}

	/**
	 * Handles the two toolbar buttons: baritemap picks the source data again, and baritemap1
	 * starts the push.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			// 点击重新选择源单
		case "baritemap":
			// The detail grid is enabled again and the fromsource cache key is removed before the
			// new filter values come back.
			this.openQueryFilterPage(new HashMap<>(8));
			this.getView().setEnable(Boolean.TRUE, new String[] { DETAIL_ENTRY_ENTITY });
			this.getPageCache().remove("fromsource");
			break;
			// 单据下推
		case "baritemap1":
			// A failed check cancels the click, and the message is already shown by validateData.
			IDataModel model = this.getModel();
			boolean validateData = this.validateData(model);
			if (!validateData) {
				evt.setCancel(true);
				break;
			}
			this.openCommonBotpListPage(model);
			break;
		default:
			break;
		}
	}

	/**
	 * Chooses which conversion list to open. The goods purchase business type is checked first.
	 * Next is the standard supply chain setting without the repc setting. Last are the other
	 * integration settings. If none of them applies, no page opens.
	 */
	private void openCommonBotpListPage(IDataModel model) {
		List<DynamicObject> headEntryEntityData = DynamicFormUtil.getSelectedData(this.getView(), model,
				HEAD_ENTRY_ENTITY);
		log.info("单据下推服务:headEntryEntityData={}", JacksonJsonUtil.toJSON(headEntryEntityData));
		// The return type comes from the first selected head row. validateData has made sure at
		// least one row is selected; getBillInfo later reads the cached value to set mrMode.
		String replenishtype = headEntryEntityData.get(0).getString("replenishtype");
		this.getPageCache().put("replenishtype", replenishtype);
		String businessType = this.getPageCache().get(BUSINESSTYPE);
		// The cached business type id from afterCreateNewData is turned into the business type
		// that the checks below use.
		String bizTypeId = PurBizTypeUtil.getBizTypeByBizTypeId(businessType);
		

		// 1、是否"商品采购"业务类型? true：商城退货 false：根据其它配置项来区分
		boolean isGoodsPurchase = PurBizTypeUtil.checkIsGoodsBizType(bizTypeId);
		// The flag is cached so openBotpListPage can pass it on to the list page.
		this.getPageCache().put(ISGOODSBIZTYPE, Boolean.toString(isGoodsPurchase));
		boolean hasRepcConfig = ApiConfigUtil.hasRepcConfig();
		// A goods purchase pushes receipts to receipt returns, whatever the source kind.
		if (isGoodsPurchase) {
			openBotpListPage("pur_receipt", "pur_receipt_return", replenishtype);
		} else if (ApiConfigUtil.hasCQScmConfig() && !hasRepcConfig) {
			// 标准供应链：增加费用协议业务点
			boolean checkIsFeeBizType = PurBizTypeUtil.checkIsFeeBizType(bizTypeId);
			String billType = this.getBotpBillType(checkIsFeeBizType);
			openBotpListPage(billType, billType, replenishtype);
		} else if (ApiConfigUtil.hasXKScmConfig() || hasRepcConfig || ApiConfigUtil.hasEASConfig()) {
			// 根据源单类型选择入库/收货下推
			String billType =this.assembleSourceEntityKey();
			// In the other integrations, inbound bills use the inware rule and receipts use
			// receive; assembleXkEasPushParam later turns inware into the doIerp2InStock action.
			if("pur_instock".equals(billType)){
				this.openBotpListPage("inware", "inware", replenishtype);
			}else{
				this.openBotpListPage("receive", "receive", replenishtype);
			}
		}
	}

	/**
	 * 校验数据
	 * 
	 * @param model 数据包
	 */
	private boolean validateData(IDataModel model) {

		// 校验是否选择数据
		EntryGrid grid = this.getView().getControl(HEAD_ENTRY_ENTITY);
		// The checks run in order and stop at the first failure: at least one head row is
		// selected, after-sale requests are taken whole, no detail row returns more than it
		// received, and for each order line the detail total equals the requested total.
		int[] selectRows = grid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选中一条数据才能执行下推退货。",
					"AbstractPurReturnMatchPlugin_2", "scm-pur-formplugin", new Object[0]));
			return false;
		}
		DynamicObjectCollection col = model.getEntryEntity(HEAD_ENTRY_ENTITY);
		Map<Object, BigDecimal> headMap = new HashMap<Object, BigDecimal>(8);
		Map<Object, Integer> rowMap = new HashMap<Object, Integer>(8);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject headObject = col.get(selectRows[i]);
			Object poEntryId = headObject.get("poentryid");

			// 获取本次所选行对应的所有源单行数量和
			BigDecimal qty = headMap.get(poEntryId);
			if (qty == null) {
				qty = BigDecimal.ZERO;
			}
			headMap.put(poEntryId, headObject.getBigDecimal("qty").add(qty));
			rowMap.put(poEntryId, selectRows[i] + 1);
		}

		// 商城售后申请单仅支持整单操作
		String billId = this.getPageCache().get("billid");
		// A cached id list marks an after-sale request, and then every head row must be selected.
		if (StringUtils.isNotEmpty(billId)){
			if (selectRows.length != col.size() ) {
				this.getView().showMessage(ResManager.loadKDString("商城售后申请只支持一次全部退货。",
						"AbstractPurReturnMatchPlugin_12",
						"scm-pur-formplugin", new Object[0]));
				return false;
			}
		}

		// 校验源单明细页签退货数量不超过收货/入库数量
		DynamicObjectCollection entryCols = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
		// Row numbers in the message are 1-based.
		for (int row = 0; row < entryCols.size(); row++) {
			DynamicObject dynamicObject = entryCols.get(row);
			BigDecimal receiveQty = dynamicObject.getBigDecimal("receiveqty1");
			BigDecimal qty = dynamicObject.getBigDecimal("qty1");
			if (receiveQty.compareTo(qty) > 0) {
				this.getView()
						.showMessage(String.format(
								ResManager.loadKDString("退货匹配行%1$s，退货数量大于收货/入库数量，请重新输入退货数量。",
										"AbstractPurReturnMatchPlugin_4", "scm-pur-formplugin", new Object[0]),
								row + 1));
				return false;
			}
		}

		// Every detail row counts toward the total of its order line, not only rows on grid lines
		// that are selected.
		DynamicObjectCollection detailEntryEntityData = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
		// 将当前退货单源单对应的退货数量存放到map<分录id, 数量>
		Map<Object, BigDecimal> detailMap = new HashMap<Object, BigDecimal>(8);
		for (DynamicObject detailObject : detailEntryEntityData) {
			BigDecimal qty = detailObject.getBigDecimal("receiveqty1");
			Object poEntryId = detailObject.get("poentryid1");
			BigDecimal qtyOrigin = detailMap.get(poEntryId);
			if (qtyOrigin != null) {
				BigDecimal sumQty = qtyOrigin.add(qty);
				detailMap.put(poEntryId, sumQty);
			} else {
				detailMap.put(poEntryId, qty);
			}
		}

		// 循环补货申请单数据对应的源单数据
		StringBuilder sbBig = new StringBuilder();
		// Only order lines of selected head rows are compared. An order line that has no detail
		// rows counts as returning zero, so it always reports "less than".
		for (Entry<Object, BigDecimal> entry : headMap.entrySet()) {
			Integer row = rowMap.get(entry.getKey());
			BigDecimal qty = entry.getValue();
			BigDecimal receiveqty = detailMap.get(entry.getKey()) == null ? BigDecimal.ZERO
					: detailMap.get(entry.getKey());
			// Example for the shown scale: return total 4.00 (scale 2) against a request of 5
			// shows 5.00, and against 5.125 shows 5.125.
			int receiveqtyScale = receiveqty.scale();
			// This scaled copy is used only in the message text. A requested quantity with non-zero
			// digits beyond the scale of the return quantity keeps its own scale.
			BigDecimal shownQty = qty.stripTrailingZeros().scale() > receiveqtyScale ? qty : qty.setScale(receiveqtyScale);
			if (qty.compareTo(receiveqty) < 0) {
				sbBig.append(ResManager.loadKDString(
						MessageFormat.format("退货申请行{0}：本次退货数量{1}超过了申请退货数量{2}。", row, receiveqty, shownQty),
						"AbstractPurBatchReturnPlugin_5", "scm-pur-formplugin", new Object[0]));
				sbBig.append(System.lineSeparator());
			}
			if (qty.compareTo(receiveqty) > 0) {
				sbBig.append(ResManager.loadKDString(
						MessageFormat.format("退货申请行{0}：本次退货数量{1}小于申请退货数量{2}。", row, receiveqty, shownQty),
						"AbstractPurBatchReturnPlugin_6", "scm-pur-formplugin", new Object[0]));
				sbBig.append(System.lineSeparator());
			}

		}
		// All differences are listed in a single message. The after-sale note is added when ids
		// are cached, and the push does not go ahead.
		if (StringUtils.isNotEmpty(sbBig.toString())) {
			// "存在退货数量不等于申请退货数量的分录，请重新输入退货数量。"
			String title = ResManager.loadKDString("存在退货数量不等于申请退货数量的分录，请重新输入退货数量。", "AbstractPurReturnMatchPlugin_7",
					"scm-pur-formplugin", new Object[0]);
			// 商城售后的需要加上备注
			if (null != billId) {
				String mallNote = ResManager.loadKDString("（注意：商城售后申请只支持一次退货）",
						"AbstractPurReturnMatchPlugin_11", "scm-pur-formplugin", new Object[0]);
				title = title + mallNote;
			}
			this.getView().showMessage(title, sbBig.toString(), MessageTypes.Default);
			return false;
		}
		return true;
	}

	/**
	 * Reopens the push list page when the box with the CONFIRMCALLBACK id closes with Yes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CONFIRMCALLBACK.equals(callBackId)) {
			if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
				IDataModel model = this.getModel();
				this.openCommonBotpListPage(model);
			}
		}
	}

	/**
	 * 单据超链打开方法,根据单据编号跳转到对应的单据页面
	 * 
	 * @param val
	 * @param entityKey
	 */
	public void showBillForm(Object val, String entityKey) {
		// Looks up the bill id by bill number and opens the bill in view mode in a new main tab. A
		// null value or an empty entity key returns without opening anything.
		if (val == null || entityKey == null || entityKey.isEmpty()) {
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>(8);
		param.put("billno", val);
		DynamicObject dynaObject = ORMUtil.queryOneByPro(entityKey, "id,billno", param);
		this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey,
				ShowType.MainNewTabPage, OperationStatus.VIEW, (Long) dynaObject.getPkValue(), new HashMap<String, Object>(8),null));
	}

	/**
	 * 获取选中单据的单据ID
	 * 
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getBillIdInfo() {
		// Collects the source ids (srcbillid1, srcentryid1) of the detail rows with a non-zero
		// return quantity. openBotpListPage passes them to the list page as its customParams.
		DynamicObjectCollection detailDataList = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
		List<DynamicObject> entryList = new ArrayList<DynamicObject>(detailDataList.size());
		for (DynamicObject dynamicObject : detailDataList) {
			if (dynamicObject.getBigDecimal("receiveqty1").compareTo(BigDecimal.ZERO) != 0) {
				entryList.add(dynamicObject);
			}
		}

		Map<String, Object> dataMap = new HashMap<>(8);
		// When no row has a quantity, the map has no billId or entryId keys at all.
		if (entryList.size() == 0) {
			return dataMap;
		}
		Set<String> entryIdSet = new HashSet<>();
		Set<String> billIdSet = new HashSet<>();
		for (DynamicObject entry : entryList) {
			String srcEntryId = String.valueOf(entry.get("srcentryid1"));
			if (StringUtils.isNotEmpty(srcEntryId)) {
				entryIdSet.add(srcEntryId);
				String billId = String.valueOf(entry.get("srcbillid1"));
				billIdSet.add(billId);
			}
		}
		dataMap.put("billId", billIdSet);
		dataMap.put("entryId", entryIdSet);
		return dataMap;
	}

	/**
	 * 获取选中源单分录的退货信息，按源单id分组
	 * 
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getBillInfo() {
		// 获取被选中行对应的源单行数据
		DynamicObjectCollection detailDataList = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
		// Builds one map per detail row with a non-zero return quantity for the XK/EAS push. In
		// each map, entryId and billid carry the row's upstream ids (srcentryid1, srcbillid1),
		// while srcEntryId and srcBillId carry the row's own ids (entryid1, billid1). The maps are
		// keyed by entryid1 and then grouped by billid1.
		List<DynamicObject> entryList = new ArrayList<>(detailDataList.size());
		for (DynamicObject dynamicObject : detailDataList) {
			if (dynamicObject.getBigDecimal("receiveqty1").compareTo(BigDecimal.ZERO) != 0) {
				entryList.add(dynamicObject);
			}
		}

		Map<String, Object> dataMap = new HashMap<>(8);
		Map<String, Object> detailMap=null;
		Object val=null;
		String replenishtype = this.getPageCache().get("replenishtype");
		for (DynamicObject entry : entryList) {
			detailMap = new HashMap<>(8);
			Object srcEntryId = entry.get("srcentryid1");
			// A row without an upstream entry id is left out of the push data.
			if (srcEntryId == null || srcEntryId.toString().trim().isEmpty()) {
				continue;
			}
			for (String property : VALID_PRO) {
				// pro1==warehouse1或location1或unit1或basicunit1
				String pro1 = property.toLowerCase() + SUFFIX_DETAIL;
				val=entry.get(pro1);
				if(null==val){
					detailMap.put(property, "");
					continue;
				}
				// Referenced base data is sent as its number, and a missing value is sent as an
				// empty string.
				if (val instanceof DynamicObject) {
					Object number = DynamicObjectUtil.getBDNumberOfValue((DynamicObject) val);
					detailMap.put(property, number);
				}else{
					detailMap.put(property, val);
				}
			}
			// CommonUtil.getBigDecimalPro converts the return quantity to a BigDecimal, which is
			// then sent as qty.
			BigDecimal receiveQty = CommonUtil.getBigDecimalPro(entry.get("receiveqty1"));
			String entryIdStr = entry.getString("entryid1");
			String billIdStr = entry.getString("billid1");
			detailMap.put("entryId", srcEntryId);
			detailMap.put("billid", entry.get("srcbillid1"));
			detailMap.put("qty", receiveQty);
			detailMap.put("srcEntryId", entryIdStr);
			detailMap.put("srcBillId", billIdStr);

			// 传递下推至pur的mode
			setMrMode(detailMap, replenishtype);
			dataMap.put(entryIdStr, detailMap);
		}
		return groupDataBySrcBillId(dataMap);
	}

	/**
	 * 传递下推至pur 的 mode (A普通退货，B无需补偿退货。)
	 * @param detailMap
	 * @param replenishtype
	 */
	private void setMrMode(Map<String, Object> detailMap, String replenishtype) {
		// 退货类型 为无需补偿退货
		if (RETURN_NO_COMPENSATION.equals(replenishtype)) {
			// Only return type "3" maps to B; any other value, null included, maps to A.
			detailMap.put("mrMode", "B");
		} else {
			// 普通退货
			detailMap.put("mrMode", "A");
		}
	}

	/**
	 * 获取自动审核配置根据采购组织
	 * @param autoAuditStatus
	 * @return
	 */
	public Map getParamByrecOrg(String autoAuditStatus) {
		// Maps the purchase org number of each selected head row to the given status, so several
		// rows of one org leave a single entry. Each selected row must have a purorg value.
		IFormView view = this.getView();
		EntryGrid grid = view.getControl(HEAD_ENTRY_ENTITY);
		int[] selectRows = grid.getSelectRows();
		Map<String,String> orgNumberStatusMap=new HashMap<>(1024);
		DynamicObject orgDyn=null;
		IDataModel model = this.getModel();
		DynamicObjectCollection headCols = model.getEntryEntity(HEAD_ENTRY_ENTITY);
		if (CollectionUtils.isEmpty(headCols)) {
			return orgNumberStatusMap;
		}
		DynamicObject dyn=null;
		// The head grid is looked up by the row indexes the grid reports as selected.
		for (int index : selectRows) {
            dyn = headCols.get(index);
            orgDyn=dyn.getDynamicObject("purorg");
            orgNumberStatusMap.put(orgDyn.getString("number"),autoAuditStatus);
        }
		return orgNumberStatusMap;
	}

	/**
	 * 根据源单id分组
	 * 
	 * @param dataMap 数据
	 * @return Map
	 */
	public Map<String, Object> groupDataBySrcBillId(Map<String, Object> dataMap) {
		// Turns a map of row maps into lists keyed by their srcBillId. Example: rows e1 and e2
		// with srcBillId 7 and row e3 with 8 give {"7":[e1,e2],"8":[e3]}. The order inside a list
		// follows the HashMap order, not the grid order. A missing id groups under the text
		// "null".
		Map<String, Object> groupedData = new HashMap<>(8);
		dataMap.forEach((key, val) -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) val;

			String srcBillId = String.valueOf(data.get("srcBillId"));
			List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
			if (list == null) {
				list = new ArrayList<>(10);
			}
			list.add(data);
			groupedData.put(srcBillId, list);
		});
		return groupedData;
	}

	/**
	 * 打开单据转换
	 */
	private void openBotpListPage(String sourceEntity, String targetEntity, String replenishtype) {
		// Opens the shared conversion list page as a modal. It hides the source and target fields,
		// shows the return type, and returns the chosen rule under ACTION_BOTPLIST.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("pbd_common_botp");
		formShowParameter.setCustomParam("sourceentity", sourceEntity);
		formShowParameter.setCustomParam("targetentity", targetEntity);
		formShowParameter.setCustomParam("replenishtype", replenishtype);
		List<String> element = new ArrayList<>(10);
		element.add("sourceentity");
		element.add("targetentity");
		formShowParameter.setCustomParam("invisible", element);
		List<String> visible = new ArrayList<>(10);
		visible.add("replenishtype");
		formShowParameter.setCustomParam("visible", visible);
		// The goods flag goes into the same customParams map as the ids from getBillIdInfo.
		Map<String, Object> billInfoMap = this.getBillIdInfo();
		billInfoMap.put(ISGOODSBIZTYPE, this.getPageCache().get(ISGOODSBIZTYPE));
		formShowParameter.setCustomParam("customParams", billInfoMap);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_BOTPLIST));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Every click on a head row empties the detail grid and reloads it for the order lines of the
	 * selected rows. With no selection, or no usable order line, the detail grid stays empty.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid grid = (EntryGrid) evt.getSource();
		IDataModel model = grid.getModel();
		String entryKey = grid.getKey();
		int[] selectedIndexs = grid.getEntryState().getSelectedRows();
		switch (entryKey) {
		case HEAD_ENTRY_ENTITY:
			// bindEntityData always starts from the full cached totals, so the reloaded detail
			// rows get a fresh allocation.
			model.deleteEntryData(DETAIL_ENTRY_ENTITY);
			if (selectedIndexs.length > 0) {
				Set<String> poEntryIds = new HashSet<String>(selectedIndexs.length);
				DynamicObjectCollection col = model.getEntryEntity(entryKey);
				if (CollectionUtils.isEmpty(col)) {
					break;
				}
				for (int i = 0; i < selectedIndexs.length; i++) {
					String poentryid = col.get(selectedIndexs[i]).getString("poentryid");
					if (StringUtils.isNotEmpty(poentryid) && !"0".equals(poentryid)) {
						poEntryIds.add(poentryid);
					}
				}
				if (CollectionUtils.isEmpty(poEntryIds)) {
					log.info("查询不到对应的订单分录Id(poEntryId),selectedIndexs={}", JacksonJsonUtil.toJSON(selectedIndexs));
					break;
				}
				this.bindDetailEntityData(poEntryIds);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 分录行点击事件动态数据并赋值
	 * 
	 * @param poentryids
	 */
	private void bindDetailEntityData(Set<String> poentryids) {
		// Source rows must be audited, have a normal entry status and belong to one of the given
		// order lines; their order by entry sequence decides which rows get the allocation first.
		QFilter sourceFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		StringBuilder entrystatus = new StringBuilder().append("materialentry").append(".").append("entrystatus");
		sourceFilter.and(entrystatus.toString(), "=", BillEntryStatusEnum.COMMON.getVal());
		StringBuilder poentryid = new StringBuilder().append("materialentry").append(".").append("poentryid");
		sourceFilter.and(poentryid.toString(), "in", poentryids);
		String entityKey = this.assembleSourceEntityKey();
		// Subclasses can add conditions for the source entity here; receipts already exclude
		// return receipts.
		this.assembleQFilterBySelectFilds(sourceFilter, entityKey);
		StringBuilder seq = new StringBuilder().append("materialentry").append(".").append("seq");
		DynamicObjectCollection col = QueryServiceHelper.query(entityKey, assembleSelectFilds(entityKey),
				new QFilter[] { sourceFilter }, seq.toString());
		// With no source rows, nothing is bound and the detail grid stays empty.
		if (!col.isEmpty()) {
			this.bindEntityData(col, DETAIL_ENTRY_ENTITY, SUFFIX_DETAIL);
		}
	}

	/**
	 * 组装选择字段的过滤条件
	 * 
	 * @param sourceFilter 过滤条件
	 * @param entityKey 实体key
	 */
	protected void assembleQFilterBySelectFilds(QFilter sourceFilter, String entityKey) {
		// Inbound bills get no extra condition; receipts marked as returns are left out.
		switch (entityKey) {
		case "pur_instock":
			break;
		case "pur_receipt":
			sourceFilter.and("isreturn", "=", Boolean.FALSE);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first change in the change set is checked. A return quantity above the row's qty1
	 * is reset to 0. Example: qty1 4 and input 6 show the message and set 0. The reset fires this
	 * handler again, and 0 passes whenever qty1 is 0 or more.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (name) {
		case "receiveqty1":
			// 将退货数量与可退数量进行比较，不能超出
			BigDecimal qty1 = (BigDecimal) this.getModel().getValue("qty1", rowIndex);
			// qty1 is filled from the source query, so an unbound row cannot edit its return
			// quantity.
			if (qty1.compareTo((BigDecimal) newValue) < 0) {
				// "退货数量必须小于或等于收货/入库数量。"
				this.getView()
						.showMessage(ResManager.loadKDString("退货数量必须小于或等于收货/入库数量。",
								"AbstractPurReturnMatchPlugin_9", "scm-pur-formplugin", new Object[0]));
				this.getModel().setValue(name, 0, rowIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the two modal pages: the query page loads data, and the conversion list page
	 * triggers the push.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		Map<String, Object> map = null;
		switch (actionId) {
		// Closing the query page without data keeps the current grids.
		case ACTION_QUERYFILTER:
			if (returnData == null) {
				return;
			}
			IPageCache cache = this.getPageCache();
			// Return data that is not a map counts as empty, so the reload then uses only the
			// values already cached.
			map = (returnData instanceof Map) ? (Map<String, Object>) returnData : new HashMap<>(8);
			for (Entry<String, Object> entry : map.entrySet()) {
				cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
			allotDynamicData();
			// Only supplier is removed after loading, so it does not apply to a later reload; the
			// other filter values stay in the cache.
			this.getPageCache().remove("supplier");
			break;
		// The list page must return the rule (botpdata) plus the source and target entities,
		// otherwise nothing is pushed.
		case ACTION_BOTPLIST:
			if (returnData == null) {
				return;
			}
			map = (Map<String, Object>) returnData;
			if (CollectionUtils.isEmpty(map)) {
				break;
			}
			Object botpDataObject = map.get("botpdata");
			Object sourceEntityObject = map.get("sourceentity");
			Object targetEntityObject = map.get("targetentity");
			if (botpDataObject == null || sourceEntityObject == null || targetEntityObject == null) {
				return;
			}
			String botpData = botpDataObject.toString();
			String sourceEntity = sourceEntityObject.toString();
			String targetEntity = targetEntityObject.toString();
			this.doPush(sourceEntity, targetEntity, botpData);
			break;
		default:
			break;
		}
	}

	/**
	 * 单据转换
	 * 
	 * @param sourceEntity
	 * @param targetEntity
	 * @param botpNumber
	 */
	public void doPush(String sourceEntity, String targetEntity, String botpNumber) {
		// 1:单据转换参数
		BotpPushArgs pushArgs = new BotpPushArgs();
		// Conversion runs with a conversion report and automatic saving of the target bills. The
		// goods business type, or the standard supply chain setting without repc, fills custom
		// parameters and selected rows. The other integrations fill a data map instead. The
		// condition parses as (CQ and not repc) or goods.
		pushArgs.setSourceEntityNumber(sourceEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setRuleId(botpNumber);
		pushArgs.setBuildConvReport(true);
		pushArgs.setAutoSave(true);
		// The business type is worked out again from the cached id, and together with the repc
		// setting it picks the conversion service from BotpServiceFactory.
		String businessType = this.getPageCache().get(BUSINESSTYPE);
		String bizTypeByBizTypeId = PurBizTypeUtil.getBizTypeByBizTypeId(businessType);
		boolean isGoodsPurchase = PurBizTypeUtil.checkIsGoodsBizType(bizTypeByBizTypeId);
		boolean hasRepcConfig = ApiConfigUtil.hasRepcConfig();
		// 商城/标准供应链：设置单据转换参数(自定义参数、选择记录)
		if (ApiConfigUtil.hasCQScmConfig() && !hasRepcConfig || isGoodsPurchase) {
			this.assembleXhPushParam(pushArgs, isGoodsPurchase);
		} else if (ApiConfigUtil.hasXKScmConfig() || hasRepcConfig || ApiConfigUtil.hasEASConfig()) {
			this.assembleXkEasPushParam(pushArgs);
		}
		BotpResult botpResult = null;

		// 获取botp服务
		BotpService botpService = BotpServiceFactory.getBotpService(isGoodsPurchase, hasRepcConfig);
		log.info("单据下推服务:botpService={},pushArgs={}", botpService.getClass().getName(),
				JacksonJsonUtil.toJSON(pushArgs));

		botpResult = botpService.push(pushArgs);

		// A null result becomes a failure with a generic message, so the handling below always has
		// a result.
		if (botpResult == null) {
			botpResult = new BotpResult();
			botpResult.setSucced(false);
			// message="未选择数据或者获取Botp规则异常。"
			botpResult.setMessage(ResManager.loadKDString("未选择数据或者获取Botp规则异常。", "AbstractPurReturnMatchPlugin_10",
					"scm-pur-formplugin", new Object[0]));
		}

		log.info("单据下推结果:botpResult={}", JacksonJsonUtil.toJSON(botpResult));

		// The same condition as above decides the handling: on success the saved bills are
		// submitted and audited, and on failure only the message is shown. The other integrations
		// parse the result in handleResult.
		if (ApiConfigUtil.hasCQScmConfig() && !hasRepcConfig || isGoodsPurchase) {
			// '更新退货状态'
			Boolean resObj = botpResult.getSucced();
			if (resObj != null && resObj) {
				// 更新源数据状态
				this.auditEntityAndWriteBack(targetEntity, botpResult);
			} else {
				this.getView().showMessage(botpResult.getMessage());
			}
		} else if (ApiConfigUtil.hasXKScmConfig() || hasRepcConfig || ApiConfigUtil.hasEASConfig()) {
			this.handleResult(botpResult);
		}
	}

	/**
	 * 设置下推接口名、来源及源单分录数据
	 * 
	 * @param pushArgs
	 */
	public void assembleXkEasPushParam(BotpPushArgs pushArgs) {
		// The action name depends on the source entity chosen in openCommonBotpListPage: inware
		// becomes doIerp2InStock, and anything else becomes doIerp2Receive.
		String actionName ="";
		if("inware".equals(pushArgs.getSourceEntityNumber())){
			actionName = "doIerp2InStock";
		}else{
			actionName = "doIerp2Receive";
		}
		String source = "batchReturn";
		pushArgs.setActionName(actionName);
		pushArgs.setSource(source);
		// The grouped map is keyed by bill id; the two status keys below are added to the same
		// map.
		Map<String, Object> billInfoMap = this.getBillInfo();
		String autoAuditStatus="C";
		// billstatus1 maps each selected purchase org number to status C, and billstatus carries C
		// itself.
		billInfoMap.put("billstatus1", this.getParamByrecOrg(autoAuditStatus));
		billInfoMap.put("billstatus", autoAuditStatus);
		pushArgs.setDataMap(billInfoMap);
		
	}

	/**
	 * 组装下推参数
	 * 
	 * @param pushArgs
	 * @param isGoodsPurchase
	 */
	private void assembleXhPushParam(BotpPushArgs pushArgs, boolean isGoodsPurchase) {
		// Works on detail rows with a non-zero return quantity. Goods purchases are keyed by the
		// row's own ids (billid1, entryid1) and also pass the return type per bill. Other cases
		// are keyed by the upstream ids (srcbillid1, srcentryid1). The return type comes from the
		// first head row, or "3" when it is empty.
		DynamicObjectCollection detailDataList = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(HEAD_ENTRY_ENTITY);
		String replenishtype = "";
		// The first head row is used whether or not it is selected.
		if (!dynamicObjectCollection.isEmpty()) {
			replenishtype = dynamicObjectCollection.get(0).getString("replenishtype");
		}
		if (replenishtype.isEmpty()) {
			replenishtype = RETURN_NO_COMPENSATION;
		}
		List<DynamicObject> dataList = new ArrayList<>(detailDataList.size());
		for (DynamicObject dynamicObject : detailDataList) {
			if (dynamicObject.getBigDecimal("receiveqty1").compareTo(BigDecimal.ZERO) != 0) {
				dataList.add(dynamicObject);
			}
		}
		// Example: a goods row with entryid1 555 and return quantity 2.50 adds qty_555 = "2.50".
		for (DynamicObject dynamicObject : dataList) {
			if (isGoodsPurchase) {  // 商城场景
				String recEntryId = dynamicObject.getString("entryid1");
				String billId = dynamicObject.getString("billid1");
				// 获取入参的数量（本次退货数量）
				if (!recEntryId.isEmpty()) {
					BigDecimal receiveqty = dynamicObject.getBigDecimal("receiveqty1");
					// Only positive quantities become qty parameters, but every row with a
					// non-zero quantity still becomes a selected row below.
					if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
						pushArgs.addCustomParam("qty" + PARTITION + recEntryId,
								receiveqty.toPlainString());
					}
				}
				if (!billId.isEmpty()) {
					// 获取退货类型（补货申请行上的值）
					pushArgs.addCustomParam("replenishtype" + PARTITION + billId, replenishtype);
				}
			} else { //标准供应链或入库单直接配置
				String srcentryid1 = dynamicObject.getString("srcentryid1");
				// 获取入参的数量（本次退货数量）
				if (!srcentryid1.isEmpty()) {
					BigDecimal receiveqty = dynamicObject.getBigDecimal("receiveqty1");
					if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
						pushArgs.addCustomParam("qty" + PARTITION + srcentryid1,
								receiveqty.toPlainString());
					}
				}

			}

		}
		if(log.isInfoEnabled()) {
			log.info("assembleXhPushParam#CustomParams", SerializationUtils.toJsonString(pushArgs.getCustomParams()));
		}
		
		// Each selected row names the entry entity of the source bill: materialentry for goods
		// purchases and billentry otherwise.
		List<ListSelectedRow> selectedRowList = new ArrayList<>(10);
		for (DynamicObject entry : dataList) {
			ListSelectedRow listSelectedRow = new ListSelectedRow();
			// 商城场景
			if(isGoodsPurchase){
				listSelectedRow.setEntryEntityKey("materialentry");
				listSelectedRow.setPrimaryKeyValue(entry.getLong("billid1"));
				listSelectedRow.setEntryPrimaryKeyValue(entry.getLong("entryid1"));
			} else {
				// 标准供应链或入库单直接配置
				listSelectedRow.setEntryEntityKey("billentry");
				listSelectedRow.setPrimaryKeyValue(entry.getLong("srcbillid1"));
				listSelectedRow.setEntryPrimaryKeyValue(entry.getLong("srcentryid1"));
			}
			selectedRowList.add(listSelectedRow);
		}

		// With no rows, the push arguments get no selected rows.
		if (!selectedRowList.isEmpty()) {
			pushArgs.setSelectedRows(selectedRowList);
		}
	}

	/**
	 * 更新源单状态
	 * 
	 * @param targetEntity
	 * @param botpResult
	 */
	private void auditEntityAndWriteBack(String targetEntity, BotpResult botpResult) {
		// Handles a successful conversion: saves the target bills, submits them, then audits them.
		// A failed submit deletes the saved bills, and a failed audit unsubmits them before
		// deleting, both through returnBack. The page closes only when the audit succeeds.
		boolean auditSuccess = true;
		String operator = null;
		String result = null;
		IPageCache cache = this.getPageCache();
		String billidStr = cache.get("billid");
		// The same option goes to save, submit and audit. It carries the cached request ids and
		// turns off strict mode and workflow.
		OperateOption option = OperateOption.create();
		option.setVariableValue("billid", billidStr);
		option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
		option.setVariableValue("WF", String.valueOf(Boolean.FALSE));
		option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		/** 执行单据转换之后的结果提示 */
		Integer rowFailCount = botpResult.getRowFailCount();
		// If any row failed to convert, nothing is saved, not even the rows that converted.
		if (rowFailCount.intValue() > 0) {
			// '转换失败'
			String title = ResManager.loadKDString("单据转换异常。", "AbstractPurReturnMatchPlugin_15",
					"scm-pur-formplugin", new Object[0]);
			this.getView().showMessage(title, botpResult.getMessage(), MessageTypes.Default);
		} else {
			List<DynamicObject> targetDataAll = botpResult.getTargetData();
			// Saves all target bills in one call; only the ids that saved are submitted and
			// audited.
			OperationResult opResult = SaveServiceHelper.saveOperate(targetEntity,
					targetDataAll.toArray(new DynamicObject[0]), option);
			// When nothing saved, the save message and its error details are shown.
			if (!opResult.getSuccessPkIds().isEmpty()) {
				// 设置生成的退货单id
				botpResult.setData(opResult.getSuccessPkIds());
				List<Object> pkIds = botpResult.getData();

				// 提交退货单
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntity,
						pkIds.toArray(), option);

				// 提交成功后再执行审核
				if (submitResult.isSuccess()) {
					// 审核退货单
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntity,
							pkIds.toArray(), option);
					if (auditResult.isSuccess()) {
						// “退货成功”
						// “退货单编号：%s\n”
						StringBuilder sb = new StringBuilder();
						for (Entry<Object, String> iDAndBillNoEntry : auditResult.getBillNos().entrySet()) {
							sb.append(String.format(ResManager.loadKDString("退货单编号：%s\n",
									"AbstractPurReturnMatchPlugin_16", "scm-pur-formplugin", new Object[0]),
									iDAndBillNoEntry.getValue()));
						}
						this.getView()
								.showMessage(
										ResManager.loadKDString("退货成功", "AbstractPurReturnMatchPlugin_13",
												"scm-pur-formplugin", new Object[0]),
										sb.toString(), MessageTypes.Default);

					} else {
						// 获取错误描述信息
						operator = "unsubmit";
						auditSuccess = false;
						result = this.getOperatorMsg(auditResult);
					}
				} else {
					operator = "delete";
					auditSuccess = false;
					result = this.getOperatorMsg(submitResult);
				}
				// Only a successful audit closes the page; otherwise the saved bills are rolled
				// back and the reason is shown.
				if (auditSuccess) {
					this.getView().close();
				} else {
					this.returnBack(targetEntity, operator, pkIds);
					this.getView().showMessage(result);
				}
			} else {
				String message = opResult.getMessage()
						+ ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo());
				this.getView().showMessage(message);
			}
		}
	}

	/**
	 * 获取错误描述信息
	 * 
	 * @param submitResult 提交结果
	 * @return 返回操作结果信息
	 */
	private String getOperatorMsg(OperationResult submitResult) {
		// A message from an interaction context comes first; otherwise the operation message plus
		// its error details is returned.
		if (submitResult.getInteractionContext() == null) {
			return submitResult.getMessage()
					+ ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo());
		} else {
			return submitResult.getInteractionContext().getSimpleMessage();
		}
	}

	/**
	 * 事务下退货状态回退
	 * 
	 * 
	 * @param targetEntity
	 * @param operator
	 * @param pkIds
	 */
	private void returnBack(String targetEntity, String operator, List<Object> pkIds) {
		// 开启事务
		if (ECServiceSwitch.isOpened()) {
			// When the EC service switch is on, the rollback runs through the registered
			// pur_return_match_audit_fail_return_back service inside a required transaction, with
			// the bill ids, entity and operator.
			try (final TXHandle tx = TX.required()) {
				CommonParam commonParam = new CommonParam();
				commonParam.put("businesskeys", pkIds);
				commonParam.put("entityname", targetEntity);
				commonParam.put("operator", operator);
				ECServiceHelper.execute("pur_return_match_audit_fail_return_back", "redReturnBack", "scm", "pur",
						"RedReceiptInstockReturnBackService", commonParam);
			}
		} else { // 回退
			// Local rollback: after a failed audit, unsubmit comes first and delete runs only if
			// unsubmit succeeded. After a failed submit, delete runs directly. Results beyond that
			// are not checked.
			if ("unsubmit".equals(operator)) {
				// 先反提交,反提交成功之后执行删除操作
				OperationResult unsubmitResult = OperationServiceHelper.executeOperate(operator, targetEntity,
						pkIds.toArray(), OperateOption.create());
				if (unsubmitResult.isSuccess()) {
					OperationServiceHelper.executeOperate("delete", targetEntity, pkIds.toArray(),
							OperateOption.create());
				}
			} else {
				OperationServiceHelper.executeOperate(operator, targetEntity, pkIds.toArray(), OperateOption.create());

			}

		}

	}

	/**
	 * 处理结果
	 * 
	 * @param botpResult
	 */
	public void handleResult(BotpResult botpResult) {
		// For the XK/EAS integrations, a successful result carries a JSON map in its message. The
		// map is keyed by the detail rows' entryid1 and holds a billnumber or an error for each
		// row.
		if (botpResult == null) {
			return;
		}
		if (botpResult.getSucced()) {
			// The parsed map is read per detail row in showPushResult.
			Map<String, Object> map = JacksonJsonUtil.fromJson(botpResult.getMessage(), Map.class);
			this.showPushResult(map, DETAIL_ENTRY_ENTITY, SUFFIX_DETAIL);
		} else {
			this.getView().showMessage(botpResult.getMessage());
		}
	}

	/**
	 * 汇总下推结果并提示退货单编号或错误信息
	 */
	private void showPushResult(Map<String, Object> map, String entryKey, String index) {
		// Looks up each detail row with a non-zero return quantity in the result map. It collects
		// the distinct return bill numbers and the distinct errors. Example: rows 11 and 12 both
		// mapped to billnumber R1 give a single bill number line.
		List<DynamicObject> cols = this.getSelectedData(entryKey);
		// 执行结果
		StringBuilder msgSB = new StringBuilder();

		HashSet<String> targetDataBillNoSet = new HashSet<String>();

		for (DynamicObject col : cols) {
			Long srcEntryId = col.getLong("entryid" + index);
			String srcEntryIdStr = String.valueOf(srcEntryId);
			String errorMsg = null;
			Map<String, Object> msgMap = (Map<String, Object>) map.get(srcEntryIdStr);
			if (msgMap != null && msgMap.get("billnumber") != null) {
				targetDataBillNoSet.add((String) msgMap.get("billnumber"));
			}
			if (msgMap != null && msgMap.get("error") != null) {
				errorMsg = String.valueOf(msgMap.get("error"));
			}
			// A row with no entry in the map, or with no error, adds no error text.
			if (errorMsg == null || errorMsg.length() == 0) {
				continue;
			}

			// An error already contained in the collected text, even as part of a longer error, is
			// not added again.
			if (!msgSB.toString().contains(errorMsg)) {
				msgSB.append(errorMsg).append(";").append("\n");
			}
		}
		log.info("单据下推结果:msgSB={}", msgSB.toString());
		// Without errors the bill numbers are shown and the page closes; with errors the page
		// stays open.
		if (msgSB.length() == 0) {
			// “退货单编号：%s\n”
			StringBuilder sb = new StringBuilder();
			for (String billNo : targetDataBillNoSet) {
				sb.append(String.format(ResManager.loadKDString("退货单编号：%s\n", "AbstractPurReturnMatchPlugin_16",
						"scm-pur-formplugin", new Object[0]), billNo));
			}
			this.getView().showMessage(
					ResManager.loadKDString("退货成功", "AbstractPurReturnMatchPlugin_13", "scm-pur-formplugin", new Object[0]),
					sb.toString(), MessageTypes.Default);

			this.getView().close();
		} else {
			this.getView().showMessage(ResManager.loadKDString(msgSB.toString(), "AbstractPurReturnMatchPlugin_7",
					"scm-pur-formplugin", new Object[0]));
		}
	}

	/**
	 * Removes the rows of both grids; detail rows are removed before head rows.
	 */
	private void clearData() {
		IDataModel model = this.getModel();
		model.deleteEntryData(DETAIL_ENTRY_ENTITY);
		model.deleteEntryData(HEAD_ENTRY_ENTITY);
	}
}
