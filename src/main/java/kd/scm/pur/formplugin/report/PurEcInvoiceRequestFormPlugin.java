/*
 * Backs a report of JD e-commerce sub-orders. From it a buyer requests invoices, confirms receipt,
 * refreshes invoice state and opens related documents. Toolbar operations arrive in
 * beforeDoOperation, which reads the selected rows through getSelectIndex and getSelectedDyObject
 * and then branches on the operation key. Invoice requests first pass checkBeforeInvoice, which
 * validates the receiver fields held in the form model. Those fields are filled from the user's
 * latest purchase invoice when the form is created and kept in step by propertyChanged. A single
 * request submits at once, while a merged request opens a confirmation modal and submits from its
 * close callback.
 */
package kd.scm.pur.formplugin.report;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.IReportListModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.formplugin.util.PurEcInvoiceAllHelper;
import kd.scm.pur.formplugin.util.PurEcInvoiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONObject;

/**
 * Report form plugin that listens to the report list for hyperlink and row clicks and handles the
 * invoice-related toolbar operations of the report.
 */
@SdkDeprecated
public class PurEcInvoiceRequestFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, RowClickEventListener {

	/**
	 * Records the raw JD address response, failures of state and invoice refreshes, and the start
	 * and end of merged invoicing.
	 */
	private Log logger = LogFactory.getLog(PurEcInvoiceRequestFormPlugin.class) ;
	/**
	 * Key of the report list control; every selection read, row read and select-all in this class
	 * goes through this control.
	 */
	private static final String REPORTLIST = "reportlistap";
	private static final String PLATFORM = "platform"; 
	private static final String BD_ADMINDIVISION = "bd_admindivision"; 
	private static final String CURRENCY = "currency";
	/**
	 * Each operation key below is matched in beforeDoOperation. INVOICEALL is also used as the
	 * action id of the merged-invoice modal callback.
	 */
	private static final String INVOICEREQ = "invoicereq"; // 申请开票
	private static final String INVOICEALL = "invoiceall"; // 合并开票
	private static final String REPAIRDATA = "repairdata"; // 数据补录
	private static final String PUSHINVOICE = "pushinvoice"; // 推送采购发票
	private static final String VIEWINVOICE = "viewinvoice"; // 查阅发票
	private static final String CONFIRMRECEIVE = "confirmreceive"; // 确认收货
	private static final String UPDATEINVOICE = "updateinvoice"; // 手工更新开票信息/状态
	/**
	 * Receiver field keys of the form model. getDataMap also uses them as the keys under which the
	 * receiver data is passed to the invoice helpers.
	 */
	private static final String REVNAME = "revname";
	private static final String REVADDRESS = "revaddress";
	private static final String REVADDRESSDETAIL = "revaddressdetail";
	private static final String WHOLEADDRESS = "wholeaddress";
	private static final String JDADDRESSNUM = "jdaddressnum";
	private static final String REVPHONE = "revphone";
	private static final String SELECTALL = "selectall"; // 全选
	private static final String CLEARALL = "clearall"; // 取消全选
	
	
	/**
	 * Routes hyperlink clicks on the report list to hyperLinkClick and row clicks to this plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		ReportList list = this.getView().getControl(REPORTLIST);
		list.addHyperClickListener(this);
		list.addRowClickListener(this);
	}

	/**
	 * The default currency is set only when one is configured. The detail-address field starts
	 * disabled until a complete area is chosen, and then the receiver data of the user's latest
	 * invoice is filled in.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
			this.getModel().setValue(CURRENCY, MalOrderUtil.getDefaultCurrency());
		}
		this.getView().setEnable(false, REVADDRESSDETAIL);
		setDefaultHistoryAddress();
	}
	/**
	 * Only the purno column reacts. The purchase order whose bill number equals the cell value is
	 * opened read-only in a new main tab, and nothing happens when no order has that number.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent args) {
		if (StringUtils.equals("purno", args.getFieldName())) {
			QFilter filter = new QFilter("billno", "=", args.getRowData().getString("purno"));
			DynamicObject orderDyo = QueryServiceHelper.queryOne("pur_order", "billno,id", new QFilter[] { filter });
			if (null != orderDyo) {
				Long purOrderPk = orderDyo.getLong("id");
				BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("pur_order",
						ShowType.MainNewTabPage, OperationStatus.VIEW, purOrderPk, null, null);
				this.getView().showForm(billShowParameter);
			}
		}
	}

	/**
	 * Returns false and shows a message at the first failing check. Receiver fields are checked
	 * first, then that rows are selected, then the rows' invoice state, the received amount, the
	 * JD address number and the invoicing unit name. Keys other than INVOICEREQ and INVOICEALL
	 * pass without checks, apart from the size limit for merged requests.
	 */
	public boolean checkBeforeInvoice(BeforeDoOperationEventArgs event,String key) {
		int[] selectIndexs = getSelectIndex();
		// A merged request with more than 500 selected sub-orders is refused before any receiver
		// field is checked.
		if(INVOICEALL.equals(key) && selectIndexs !=null && selectIndexs.length>500){
			this.getView().showTipNotification(ResManager.loadKDString("合并开票的子订单数不能超过500，请重新选择。", "PurEcInvoiceRequestFormPlugin_0", "scm-pur-formplugin"));
			return false;
		}
		// Collects the names of the missing fields, each followed by a comma. For example, a
		// missing name and phone give "姓名,联系方式,", which becomes "姓名,联系方式" plus the required-field
		// suffix.
		StringBuilder sb = new StringBuilder();
		if(StringUtils.equals(key, INVOICEREQ) || StringUtils.equals(key, INVOICEALL)) {
			if(StringUtils.isBlank(this.getModel().getValue(REVNAME))) {
				sb.append(ResManager.loadKDString("姓名,", "PurEcInvoiceRequestFormPlugin_1", "scm-pur-formplugin"));
			}
			String phone = String.valueOf(this.getModel().getValue(REVPHONE));
			if(StringUtils.isBlank(phone)) {
				sb.append(ResManager.loadKDString("联系方式,", "PurEcInvoiceRequestFormPlugin_2", "scm-pur-formplugin"));
			}
			if(null == this.getModel().getValue(REVADDRESS)) {
				sb.append(ResManager.loadKDString("省市区,", "PurEcInvoiceRequestFormPlugin_3", "scm-pur-formplugin"));
			}
			if(StringUtils.isBlank(this.getModel().getValue(REVADDRESSDETAIL))) {
				sb.append(ResManager.loadKDString("详细地址,", "PurEcInvoiceRequestFormPlugin_4", "scm-pur-formplugin"));
			}
			// The trailing comma is dropped only when something was appended, so the suffix never
			// appears alone.
			if (sb.length() > 1){
				sb.deleteCharAt(sb.length() - 1);
				sb.append(ResManager.loadKDString("为必录字段，不允许为空。", "PurEcInvoiceRequestFormPlugin_5", "scm-pur-formplugin"));
			}
			// The format check runs only for a non-blank phone. The value passes when it matches
			// either a landline or a mobile number pattern, and its message goes on a new line
			// after any missing-field text.
			if (StringUtils.isNotBlank(phone)){
				if (!ValidateMatchUtil.isTel(phone) && !ValidateMatchUtil.isMobileExact(phone)){
					if (sb.length() > 1){
						sb.append('\n');
					}
					sb.append(ResManager.loadKDString("收票人联系方式有误，请重新填写您的手机号码或固定电话。", "PurEcInvoiceRequestFormPlugin_6", "scm-pur-formplugin"));
				}
			}
			if (sb.toString().length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("收票人信息填写有误，请检查。", "PurEcInvoiceRequestFormPlugin_7", "scm-pur-formplugin"), sb.toString(),
						MessageTypes.Default);
				return false;
			}
			if (selectIndexs.length <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
				return false;
			}
			// All three lists are built before any of them is tested. Each list holds the JD child
			// order ids of the rows that fail that check, and only the title list's ids are shown
			// to the user.
			DynamicObjectCollection dyoCol = getSelectedDyObject(selectIndexs);
			List<String> stateList = check4InvoiceState(dyoCol);
			List<String> stockList = check4InvoiceAmount(dyoCol);
			List<String> titleList = check4InvoiceTitle(dyoCol);
			if(stateList.size() > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("只有开票状态为待申请，驳回或开票失败的电商订单才能进行开票申请。", "PurEcInvoiceRequestFormPlugin_8", "scm-pur-formplugin"));
				return false;
			}
			if(stockList.size() > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("只有进行收货处理的电商订单才能进行开票申请，请联系收货人进行收货处理。", "PurEcInvoiceRequestFormPlugin_9", "scm-pur-formplugin"));
				return false;
			}
			// A blank JD address number means the area lookup in setJdAddress found no ids or was
			// never run for the current area.
			if(StringUtils.isBlank(this.getModel().getValue(JDADDRESSNUM))){
				this.getView().showTipNotification(ResManager.loadKDString("收票人京东地址获取失败，请联系管理员进行处理。", "PurEcInvoiceRequestFormPlugin_10", "scm-pur-formplugin"));
				return false;
			}
			if(titleList.size()>0){
				this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("电商子订单{0}对应的开票单位信息为空，请求失败，请联系管理员。", "PurEcInvoiceRequestFormPlugin_30", "scm-pur-formplugin"),String.join(",", titleList)));
				return false;
			}
		}
		return true;
	}

	/**
	 * 申请开票时校验开票信息
	 * @param dyoCol 订单集合
	 */
	public List<String> check4InvoiceTitle(DynamicObjectCollection dyoCol) {
		// Flags every row whose invoicing organisation has a blank Chinese firm name, reading
		// through the invoiceorg reference. An empty result means every row has a title.
		List<String> resultList = new ArrayList<>();
		for (DynamicObject dyo : dyoCol) {
			String title = dyo.getString("invoiceorg.ffirmname.zh_CN");
			if(StringUtils.isBlank(title)){
				resultList.add(dyo.getString("jdchildorderid"));
			}
		}
		return resultList;
	}

	/**
	 * Keeps the derived address fields in step with the receiver area and detail. An area change
	 * recomputes the whole address and the JD address ids. A detail change only recomputes the
	 * whole address.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		IDataModel model = this.getModel();
		if(StringUtils.equalsIgnoreCase(property, REVADDRESS)) {
			// The area field holds the id of an administrative division, and getAreaFullName turns
			// it into a full name whose levels are joined by "_".
			String addressNumber = (String) model.getValue(REVADDRESS);
			String address = this.getAreaFullName(addressNumber);
			// Beijing, Shanghai, Tianjin and Chongqing count as municipalities, which need only
			// two name segments instead of three.
			boolean isCity = (StringUtils.contains(address, ResManager.loadKDString("北京", "PurEcInvoiceRequestFormPlugin_13", "scm-pur-formplugin"))
					|| StringUtils.contains(address, ResManager.loadKDString("上海", "PurEcInvoiceRequestFormPlugin_14", "scm-pur-formplugin")) 
					|| StringUtils.contains(address, ResManager.loadKDString("天津", "PurEcInvoiceRequestFormPlugin_15", "scm-pur-formplugin"))
					|| StringUtils.contains(address, ResManager.loadKDString("重庆", "PurEcInvoiceRequestFormPlugin_16", "scm-pur-formplugin")) );
			// Example: a full name of three segments for an ordinary province, or two for a
			// municipality, counts as complete. It enables the detail field, rebuilds the whole
			// address and fetches the JD ids. Fewer segments disable the detail field.
			if(StringUtils.isNotBlank(address) && (address.split("_").length >= 3 && !isCity || address.split("_").length >= 2 && isCity)) {
				this.setWholeAddress(address);
				this.getView().setEnable(true, REVADDRESSDETAIL);
				setJdAddress(address);
			} else {
				this.getView().setEnable(false, REVADDRESSDETAIL);
				// An incomplete area has no address number, so the previous area's is not kept.
				model.setValue(JDADDRESSNUM, null);
			}
		}
		// Changing the detail text does not call JD again, because the JD ids depend only on the
		// area.
		if(StringUtils.equalsIgnoreCase(property, REVADDRESSDETAIL)) {
			if(null != model.getValue(REVADDRESS)) {
				String addressNumber = (String) model.getValue(REVADDRESS);
				String address = this.getAreaFullName(addressNumber);
				// The detail-field change requires the same segments as the area change: at least
				// two for a municipality, three otherwise.
				boolean isCity = (StringUtils.contains(address, ResManager.loadKDString("北京", "PurEcInvoiceRequestFormPlugin_13", "scm-pur-formplugin"))
						|| StringUtils.contains(address, ResManager.loadKDString("上海", "PurEcInvoiceRequestFormPlugin_14", "scm-pur-formplugin")) 
						|| StringUtils.contains(address, ResManager.loadKDString("天津", "PurEcInvoiceRequestFormPlugin_15", "scm-pur-formplugin"))
						|| StringUtils.contains(address, ResManager.loadKDString("重庆", "PurEcInvoiceRequestFormPlugin_16", "scm-pur-formplugin")) );
				if(StringUtils.isNotBlank(address) && (address.split("_").length >= 3 && !isCity || address.split("_").length >= 2 && isCity)) {
					this.setWholeAddress(address);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先将省市区填写完整。", "PurEcInvoiceRequestFormPlugin_12", "scm-pur-formplugin"));					
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先将省市区填写完整。", "PurEcInvoiceRequestFormPlugin_12", "scm-pur-formplugin"));
			}
		}		
	}

	/**
	 * Builds the whole-address value from the area segments, with no separator between them, then
	 * "_" and the detail text. For a municipality the first segment is skipped. Example:
	 * ["P","C","D"] with detail "X" gives "PCD_X", and a municipality ["M","M","D"] gives "MD_X".
	 * setDefaultHistoryAddress later reads the detail back as the part after the first "_".
	 */
	private void setWholeAddress(String address) {
		StringBuilder sb = new StringBuilder();
		String[] addrstr = address.split("_");
		String detailAddr = (String) this.getModel().getValue(REVADDRESSDETAIL);
		int startIndex = 0;
		if(StringUtils.contains(address, ResManager.loadKDString("北京", "PurEcInvoiceRequestFormPlugin_13", "scm-pur-formplugin"))
				|| StringUtils.contains(address, ResManager.loadKDString("上海", "PurEcInvoiceRequestFormPlugin_14", "scm-pur-formplugin")) 
				|| StringUtils.contains(address, ResManager.loadKDString("天津", "PurEcInvoiceRequestFormPlugin_15", "scm-pur-formplugin"))
				|| StringUtils.contains(address, ResManager.loadKDString("重庆", "PurEcInvoiceRequestFormPlugin_16", "scm-pur-formplugin"))) 
			startIndex = 1;
		for (int i = startIndex; i < addrstr.length; i++) {
			sb.append(addrstr[i]);
		}
		// A null detail still produces the trailing "_", so the value always contains the
		// separator.
		sb.append('_').append((null != detailAddr) ? detailAddr: "");
		this.getModel().setValue(WHOLEADDRESS, sb.toString());
	}
	
	/**
	 * Stores the JD province, city and county ids for the area's full name in the JD address
	 * number field. Any exception from the lookup is replaced by a business exception with a fixed
	 * message.
	 */
	private void setJdAddress(String address) {
		StringBuilder sb = new StringBuilder();
		// The number of the previous area is cleared first, so a failed lookup or one with no ids
		// leaves it empty.
		this.getModel().setValue(JDADDRESSNUM, null);
		try {
			List<String> addressList = getJDAddrNumberByAddr(RequestContext.get().getTenantId(),address);
			// Ids are joined with "_", so ["1","72","2799"] becomes "1_72_2799".
			if(null != addressList && addressList.size()>0) {
				addressList.forEach(addrId->{
					sb.append(addrId).append('_');
				});
				this.getModel().setValue(JDADDRESSNUM, sb.substring(0,sb.length()-1));
			}	
		} catch (Exception exception) {
         throw new KDBizException(ResManager.loadKDString("获取京东地址失败,请联系管理员处理。", "PurEcInvoiceRequestFormPlugin_17", "scm-pur-formplugin"));
		}
		
	}
	
	/*
	 * 根据地址调用京东接口获取省、市、区的地址ID
	 */
	private List<String> getJDAddrNumberByAddr(String enterpriseID, String address) {
		// Returns null for an empty address or when the response's success flag is false.
		// Otherwise it returns the province, city and county ids in that order, leaving out any
		// that are empty. A response without success or result keys makes the JSON library throw,
		// which setJdAddress turns into its business exception.
		if (address.isEmpty())
			return null;
			String rsJson = getAddressJonString(enterpriseID, address);
			logger.info("@@@PurEcInvoiceRequestFormPlugin.getAddressJonString调用接口返回信息：" +rsJson);
			JSONObject jsonObject = JSONObject.fromObject(rsJson);
			ArrayList<String> addrList = null;
			if (jsonObject.getBoolean("success")) {
				// 三级地址
				addrList = new ArrayList<>();
				JSONObject result = jsonObject.getJSONObject("result");
				if(!result.getString("provinceId").isEmpty())
					addrList.add(result.getString("provinceId"));
				if(!result.getString("cityId").isEmpty())
					addrList.add(result.getString("cityId"));
				if(!result.getString("countyId").isEmpty())
					addrList.add(result.getString("countyId"));
			}
		return addrList;
	}

	/*
     * 获取地址ID相关json数据
     */
    private String getAddressJonString(String enterpriseID, String address) {

		// Gets an access token for the tenant and posts the token and address as form data to the
		// JD address-resolution endpoint. The raw response text is returned.
		if (address.isEmpty())
			return null;

		String data = "&address=" + address;
		String token = JDAccessTokenUtil.getAccessTokenByKD(enterpriseID);
		return JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/area/getJDAddressFromAddress", "token=" + token + data);
	}
	
	
	/**
	 * Runs the parent handling and then branches on the operation key. Every branch reports
	 * through the view's notifications, and keys not listed are ignored.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
		switch (operateKey) {
		case VIEWINVOICE:
			int[] selectIndex = this.getSelectIndex();
			// Viewing an invoice needs exactly one selected row. The stored JD order with the
			// row's child order id as its number supplies the invoice URL, and a blank URL or the
			// literal text "null" counts as no invoice.
			if(null != selectIndex && selectIndex.length == 1) {
				DynamicObjectCollection dyoCol = getSelectedDyObject(selectIndex);
				if(null != dyoCol && dyoCol.size()==1) {
					String number = dyoCol.get(0).getString("jdchildorderid");
					QFilter qFilter1 = new QFilter("number", "=", number);
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pbd_jdorder", "invaddress,number",
							new QFilter[] { qFilter1 });
					if(null != dynamicObject) {
						String invaddress = dynamicObject.getString("invaddress");
						if(StringUtils.isNotBlank(invaddress) && !invaddress.equals("null")) {
							this.getView().openUrl(invaddress);
						}else {
							this.getView().showTipNotification(ResManager.loadKDString("暂无电子发票可供预览。", "PurEcInvoiceRequestFormPlugin_18", "scm-pur-formplugin"));							
						}
					}else {
						this.getView().showTipNotification(ResManager.loadKDString("暂无电子发票可供预览。", "PurEcInvoiceRequestFormPlugin_18", "scm-pur-formplugin"));
					}
				}
			} else if(null != selectIndex && selectIndex.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("有且只能选择一条记录进行查阅发票。", "PurEcInvoiceRequestFormPlugin_19", "scm-pur-formplugin"));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
			}
			break;
		case INVOICEREQ:
			// Both invoice operations share checkBeforeInvoice. Only the merged one goes through
			// the confirmation modal, and its submission happens later in closedCallBack.
			boolean result = this.checkBeforeInvoice(event, operateKey);
			if (result) 
				this.invoiceRequest();
			break;
		case INVOICEALL:
			result = this.checkBeforeInvoice(event, operateKey);
			if (result) 
				this.invoiceAll();
			break;
		case REPAIRDATA:
			int[] select = this.getSelectIndex();
			// Data repair needs exactly one selected row with a JD order id. It runs only when the
			// stored JD order's number equals its jdorderid, that is, when the row's order is
			// stored as its own parent order.
			if(null != select && select.length == 1) {
				DynamicObjectCollection dyoCol = getSelectedDyObject(select);
				if(null != dyoCol && dyoCol.size()==1) {
					// 根据jdChildOrderId,获取京东订单信息
					String jdOrderId = dyoCol.get(0).getString("jdchildorderid");
					if (StringUtils.isNotBlank(jdOrderId)) {
						DynamicObject dynamicObject = getJdOrder(dyoCol.get(0).getString("jdchildorderid"));
						if (null != dynamicObject && dynamicObject.getString("number").equals(dynamicObject.getString("jdorderid"))) {
							String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
							// The child-order map carries the flag isHasChildOrder as a string. It
							// decides whether order lines are linked per goods number or all to
							// the single JD order.
							Map<String, Object> childJdOrderIdMap = JDOrderUtil.getJdChildOrderIdMap(token, jdOrderId);
							// 获取京东汇款码
							String remittanceCode = JdApiUtil.selectRemittanceCode(2, 0, jdOrderId, 0, 1, "", 0, dynamicObject.getBigDecimal("taxamount"));
							// The JD order (or its child orders) is saved here first, so the ids
							// in the map exist before the mall and purchase order lines refer to
							// them.
							Map<String, Long> numberJdOrderIdMap = getNumberJdOrderIdMap(childJdOrderIdMap, remittanceCode, dynamicObject);
							QFilter filter = new QFilter("jdorderid", "=", jdOrderId);
							DynamicObject malOrder = BusinessDataServiceHelper.loadSingle("mal_order", "entryentity,entryentity.goods,entryentity.jdorder",
									new QFilter[] { filter });
							DynamicObjectCollection maColl = malOrder.getDynamicObjectCollection("entryentity");
							// Example: with child orders and a map entry "G1" to 1001, each line
							// whose goods number is G1 gets JD order 1001. Without child orders,
							// every line gets the id stored under "jdorder".
							for (DynamicObject coll : maColl) {
								if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
									coll.set("jdorder", numberJdOrderIdMap.get(((DynamicObject) coll.get("goods")).get("number")));
								} else {
									coll.set("jdorder", numberJdOrderIdMap.get("jdorder"));
								}
							}
							SaveServiceHelper.save(new DynamicObject[] { malOrder });
							// The purchase order is found with the same jdorderid filter as the
							// mall order and its material lines are linked the same way.
							DynamicObject purOrder = BusinessDataServiceHelper.loadSingle("pur_order",
									"materialentry,materialentry.goods,materialentry.jdorder", new QFilter[] {
											filter });
							DynamicObjectCollection purColl = purOrder.getDynamicObjectCollection("materialentry");
							for (DynamicObject coll : purColl) {
								if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
									coll.set("jdorder", numberJdOrderIdMap.get(((DynamicObject) coll.get("goods")).get("number")));
								} else {
									coll.set("jdorder", numberJdOrderIdMap.get("jdorder"));
								}
							}
							SaveServiceHelper.save(new DynamicObject[] { purOrder });
						}
					}
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("选择的数据不符合规范。", "PurEcInvoiceRequestFormPlugin_20", "scm-pur-formplugin"));
			}
			break;
		case PUSHINVOICE:
			int[] index = this.getSelectIndex();
			// Pushing a purchase invoice needs exactly one row. The invoice map carries the child
			// order id, invoice type, a detail flag of "1" and the amount at scale 2 (12.5 becomes
			// "12.50"). Any exception is rethrown with its stack trace as the message.
			if(null != index && index.length == 1) {
				try {
					DynamicObjectCollection dyoCol = getSelectedDyObject(index);
					Map<String, Object> dataMap = getDataMap(dyoCol);
					Map<String, String> invoiceMap = new HashMap<>(); 
					invoiceMap.put("jdchildorderid", dyoCol.get(0).getString("jdchildorderid"));
					invoiceMap.put("invtype", dyoCol.get(0).getString("invtype"));
					invoiceMap.put("invdetail", "1");
					// BigDecimal.setScale without a rounding mode throws when the amount has more
					// than two significant decimals.
					invoiceMap.put("invoiceamount", String.valueOf(dyoCol.get(0).getBigDecimal("invoiceamount")
							.setScale(2)));
					PurEcInvoiceHelper purInvoice = new PurEcInvoiceHelper();
					purInvoice.autoCreatePurInvoice(dataMap,invoiceMap);
				} catch (Exception e) {
					throw new KDBizException(ExceptionUtil.getStackTrace(e));
				}	
			} else if(null != index && index.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("有且只能选择一条记录推送采购发票。", "PurEcInvoiceRequestFormPlugin_31", "scm-pur-formplugin"));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
			}
			break;
		case CONFIRMRECEIVE:
			// Receipt confirmation uses a set of child order ids, so rows repeating an id are
			// confirmed once.
			int[] selectIndexs = this.getSelectIndex();
			if(selectIndexs.length > 0) {
				boolean stateUpdated = true;
				Set<String> jdChildOrderSet = getJdChildOrderId(getSelectedDyObject(selectIndexs));
				// A failure while refreshing JD state is only logged, and receipt confirmation
				// still runs. A failed update makes the failure dialog appear even when confirmation
				// returns no error text.
				try {
					JDOrderUtil.updateJdStateInfo(jdChildOrderSet);
				} catch (Exception e) {
					stateUpdated = false;
					logger.error("@@@手工更新京东单状态异常，异常原因："+ExceptionUtil.getStackTrace(e));
				}
				String resultstr = JDOrderUtil.confirmRecieve(jdChildOrderSet);
				// Confirmation text of two or more characters is treated as error detail and shown
				// in the failure dialog.
				if ((resultstr != null && resultstr.length() >= 2) || !stateUpdated ) {
					this.getView().showMessage(ResManager.loadKDString("更新收货状态失败。", "PurEcInvoiceRequestFormPlugin_22", "scm-pur-formplugin"), resultstr,
							MessageTypes.Default);
				} else {
					this.getView().showSuccessNotification(ResManager.loadKDString("更新收货状态成功。", "PurEcInvoiceRequestFormPlugin_21", "scm-pur-formplugin"));
				}	
			} else 
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
			break;
		case UPDATEINVOICE:
			try {
				// Refreshes JD invoice data for the selected child orders and reloads the report
				// on success. Any exception is logged and shown as a retry tip instead of being
				// thrown.
				int[] selectIndexs2 = this.getSelectIndex();
				if(selectIndexs2.length > 0) {
					Set<String> jdChildOrderSet = getJdChildOrderId(getSelectedDyObject(selectIndexs2));
					JDOrderUtil.updateJdInvoiceInfo(jdChildOrderSet);
					this.getView().showSuccessNotification(ResManager.loadKDString("更新开票状态成功。", "PurEcInvoiceRequestFormPlugin_23", "scm-pur-formplugin"));
					this.getView().invokeOperation("refresh");
				} else 
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
			} catch (Exception e) {
				this.getView().showTipNotification(ResManager.loadKDString("更新开票状态失败，请重试或联系管理员处理。", "PurEcInvoiceRequestFormPlugin_24", "scm-pur-formplugin"));
				logger.error("@@@手工更新发票签收发票信息、状态失败，失败原因："+ExceptionUtil.getStackTrace(e));
			}
			break;	
		case SELECTALL:
			// Marks the whole list as selected and then selects each row index from
			// getAllRowIndex, so later selection reads return every row.
			ReportList list = this.getView().getControl(REPORTLIST);
			list.getEntryState().setSelectAllRows(true);
	    	list.selectRows(this.getAllRowIndex(),1);
			break;
		case CLEARALL:
			ReportList list1 = this.getView().getControl(REPORTLIST);
			list1.clearEntryState();
			break;
		// Invoice logistics uses a list of child order ids, which keeps the row order and any
		// repeats, unlike the set used for receipt and invoice updates.
		case "logquery":
			try {
				int[] selectIndexs2 = this.getSelectIndex();
				if(selectIndexs2.length > 0) {
					List<String> jdChildOrderSet = getJdChildOrderIdList(getSelectedDyObject(selectIndexs2));
					PurInvoiceUtil.showJdInvoiceLogistics(jdChildOrderSet, this.getView());
				} else 
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
			} catch (Exception e) {
				this.getView().showTipNotification(ResManager.loadKDString("查询发票物流失败，请重试或联系管理员处理。", "PurEcInvoiceRequestFormPlugin_25", "scm-pur-formplugin"));
				logger.error("@@@获取发票物流失败，失败原因："+ExceptionUtil.getStackTrace(e));
			}
 			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Loads every header field and every entryentity field of the JD order whose number matches.
	 * Returns the first match, or null when none exists.
	 */
	private DynamicObject getJdOrder(String jdOrderId) {
		QFilter filter = new QFilter("number", "=", jdOrderId);
		String selectFields = DynamicObjectUtil.getSelectfields("pbd_jdorder", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pbd_jdorder", "entryentity", false);
		DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder", selectFields, new QFilter[] { filter });
		if (dyos != null && dyos.length > 0) {
			return dyos[0];
		}
		return null;
	}

	
	/**
	 * 数据补录：有子单时保存子单，否则回写汇款码并保存京东订单
	 * @return 有子单时为商品编码到京东订单id的映射，否则为"jdorder"到京东订单id的映射
	 */
	private Map<String, Long> getNumberJdOrderIdMap(Map<String,Object> childJdOrderIdMap,String remittanceCode,DynamicObject jdOrder) {
		Map<String, Long> resultMap = new HashMap<>();
		if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
			resultMap = JDOrderUtil.saveChildOrder(childJdOrderIdMap,remittanceCode,jdOrder);
		} else {
			// Without child orders the remittance code is written onto the JD order itself and
			// saved, and its id is returned under the fixed key "jdorder".
			jdOrder.set("paycode", remittanceCode);
			SaveServiceHelper.save(new DynamicObject[] { jdOrder });
			resultMap.put("jdorder", jdOrder.getLong("id"));
		}
		return resultMap;
	}
	
	/**
	 * Collects the child order ids of the rows into a set, which removes duplicates; a row without
	 * an id adds null once.
	 */
	private Set<String> getJdChildOrderId(DynamicObjectCollection dyoCol) {
		Set<String> resultSet = new HashSet<>();
		for (DynamicObject dyo : dyoCol) {
			resultSet.add(dyo.getString("jdchildorderid"));
		}
		return resultSet;
	}
	
	/**
	 * Same as getJdChildOrderId but keeps order and duplicates, as the logistics view expects a
	 * list.
	 */
	private List<String> getJdChildOrderIdList(DynamicObjectCollection dyoCol) {
		List<String> resultList = new ArrayList<>();
		for (DynamicObject dyo : dyoCol) {
			resultList.add(dyo.getString("jdchildorderid"));
		}
		return resultList;
	}
    /**
     * 合并开票
     */
	protected void invoiceAll() {
		// Sums the rows for the confirmation modal: the row count, the number of distinct
		// invoicing organisations (rows without one are not counted) and the total invoice amount.
		// Example: three rows for organisations A, A and B with amounts 10, 20 and 30.5 give 3, 2
		// and 60.5.
		int[] selectIndexs = this.getSelectIndex();
		if (selectIndexs.length > 0) {
			DynamicObjectCollection dyoCol = getSelectedDyObject(selectIndexs);
			Map<String, Object> paraMap = new HashMap<>(1);
			int ordernum = dyoCol.size();
			Set<String> orgSet = new HashSet<>();
			BigDecimal settleamt = new BigDecimal("0.0");
			DynamicObject org = null;
			for (DynamicObject bill : dyoCol) {
				org = bill.getDynamicObject("invoiceorg");
				if (org != null) {
					orgSet.add(org.getPkValue().toString());
				}
				settleamt = settleamt.add(bill.getBigDecimal("invoiceamount"));
			}
			paraMap.put("ordernum", ordernum);
			paraMap.put("orgnum", orgSet.size());
			paraMap.put("settleamt", settleamt);
			// The callback id INVOICEALL is what closedCallBack matches to start the merged
			// submission.
			CloseCallBack pushCallBack = new CloseCallBack(this, INVOICEALL);
			OpenFormUtil.openDynamicPage(this.getView(), "pur_invoicepush", ShowType.Modal, paraMap, pushCallBack);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurEcInvoiceRequestFormPlugin_11", "scm-pur-formplugin"));
		}
	}
	
	/**
	 * Returns the indexes 1 to rowCount. For three rows the result is {1, 2, 3}, which the
	 * select-all branch passes to selectRows.
	 */
	private int[] getAllRowIndex() {
		ReportList list = this.getView().getControl(REPORTLIST);
    	int rowCount = list.getReportModel().getRowCount();
        int[] rowIndex = new int[rowCount];
        for(int i = 0; i < rowCount; i++) {
            rowIndex[i] = i + 1;
        }
        return rowIndex;
	}
    /**
     * 申请开票
     */
	protected void invoiceRequest() {
		// Submits the selected rows through the invoice helper and reports the failed child order
		// ids. When every row failed, the title is a plain failure, otherwise partial success.
		// Example: five rows with two failures list those two ids under the partial-success title.
		// The report is refreshed in both cases.
		int[] selectIndexs = this.getSelectIndex();
    	DynamicObjectCollection dyoCol = getSelectedDyObject(selectIndexs);
    	Map<String, Object> dataMap = getDataMap(dyoCol);
    	PurEcInvoiceHelper purInvoice = new PurEcInvoiceHelper();
    	List<String> failList = purInvoice.invoiceSubmit(dataMap);
    	if(failList.size() > 0) {
    		String errorMsg = failList.size()==dyoCol.size() ? ResManager.loadKDString("开票失败。", "PurEcInvoiceRequestFormPlugin_26", "scm-pur-formplugin") : ResManager.loadKDString("部分开票成功。", "PurEcInvoiceRequestFormPlugin_27", "scm-pur-formplugin");
        	this.getView().showMessage(errorMsg,
        			MessageFormat.format(ResManager.loadKDString("以下电商子订单号开票失败，请重新提交，失败单号：{0}。", "PurEcInvoiceRequestFormPlugin_28", "scm-pur-formplugin"), String.join(",", failList)), MessageTypes.Default);
        	this.getView().invokeOperation("refresh");
    	} else {
    		this.getView().showSuccessNotification(ResManager.loadKDString("申请开票成功，请及时关注开票状态及开票结果。", "PurEcInvoiceRequestFormPlugin_29", "scm-pur-formplugin"));
    		this.getView().invokeOperation("refresh");
    	}
	}
	/**
	 * 申请开票时校验开票状态
	 * @param dyoCol 订单集合
	 */
	protected List<String> check4InvoiceState(DynamicObjectCollection dyoCol) {
		List<String> resultList = new ArrayList<>();
		for (DynamicObject dyo : dyoCol) {
			String state = dyo.getString("jdinvoicestate");
			if (!StringUtils.equals(PurEcInvoiceEnum.PREREQUEST.getVal(), state) 
					&& !StringUtils.equals(PurEcInvoiceEnum.INVOICEFAILED.getVal(), state)
					&& !StringUtils.equals(PurEcInvoiceEnum.REJECT.getVal(), state)
					&& !StringUtils.equals(PurEcInvoiceEnum.CANCEL.getVal(), state)) {
				resultList.add(dyo.getString("jdchildorderid"));
			}
		}
		return resultList;
	}
	
	/**
	 * 申请开票时校验收货时的入库金额
	 * @param dyoCol 订单集合
	 */
	protected List<String> check4InvoiceAmount(DynamicObjectCollection dyoCol) {
		List<String> resultList = new ArrayList<>();
		for (DynamicObject dyo : dyoCol) {
			BigDecimal stockAmount = dyo.getBigDecimal("stockamount");
			if (stockAmount.compareTo(BigDecimal.ZERO) == 0) {
				resultList.add(dyo.getString("jdchildorderid"));
			}
		}
		return resultList;
	}
	
    /**
     * Bundles the selected rows with the receiver data from the form model. The platform is taken
     * from the first row, so the collection must not be empty. submitInvoiceAll adds its own
     * amount and type maps to this result.
     */
    protected Map<String, Object> getDataMap(DynamicObjectCollection dyoCol) {
    	Map<String, Object> result = new HashMap<>();
    	result.put("data", dyoCol);
    	result.put(PLATFORM, dyoCol.get(0).getString(PLATFORM));
    	result.put(REVNAME, this.getModel().getValue(REVNAME));
    	result.put(REVPHONE, this.getModel().getValue(REVPHONE));
    	result.put(WHOLEADDRESS, this.getModel().getValue(WHOLEADDRESS));
    	result.put(JDADDRESSNUM, this.getModel().getValue(JDADDRESSNUM));
    	result.put(REVADDRESS, this.getModel().getValue(REVADDRESS));
    	result.put(REVADDRESSDETAIL, this.getModel().getValue(REVADDRESSDETAIL));
		return result;
	}
    
    /**
     * Returns the selected row indexes recorded in the report list's entry state, which SELECTALL
     * and CLEARALL change.
     */
    private int[] getSelectIndex() {
    	ReportList list = this.getView().getControl("reportlistap");
    	return list.getEntryState().getSelectedRows();
    }

    /**
     * Rows for which the report model returns null are skipped, so the result can be shorter than
     * the index array. The callers compare failure counts against this result, not against the
     * selection.
     */
    protected DynamicObjectCollection getSelectedDyObject(int[] selectedIndexs) {
		ReportList list = this.getView().getControl("reportlistap");
		IReportListModel reportModel = list.getReportModel();
		DynamicObjectCollection selectedRowsDyObject = new DynamicObjectCollection();
		for (int i = 0; i < selectedIndexs.length; i++) {
			DynamicObject entryObject = reportModel.getRowData(selectedIndexs[i]);
			if(entryObject != null)
				selectedRowsDyObject.add(entryObject);
		}
		return selectedRowsDyObject;

    }
    
    /**
     * 根据id获取对应的地址
     * @param city 市、区的id
     * @return 行政区划全称，未找到时为null
     */
    private String getAreaFullName(String city) {
    	if (StringUtils.isBlank(city)) {
    		return null;
    	}
    	QFilter idfilter = new QFilter("id", "=",Long.valueOf(city));
		DynamicObject address = QueryServiceHelper.queryOne(BD_ADMINDIVISION, "id,fullname,name", new QFilter[]{idfilter});
		if (address == null) {
			return null;
		}
		return address.getString("fullname");
    }
    
    private void setDefaultHistoryAddress(){
    	// The current user's purchase invoices are read newest bill date first, and only the first
    	// row is used.
    	String userId = RequestContext.get().getUserId();
    	QFilter filter = new QFilter("creator", "=", Long.valueOf(userId));
    	String selectFields = "revname,revphone,revaddress";
    	DynamicObjectCollection dyoCol = QueryServiceHelper.query("pur_invoice", selectFields,
    			new QFilter[] { filter },"billdate desc");
    	if(null != dyoCol && dyoCol.size() > 0) {
    		// The stored receiver address has the form whole-address&area-id&JD-address-ids. All
    		// three parts are needed before any address field is filled. Name and phone are filled
    		// even when the address is incomplete or not stored.
    		String[] complexAddr = StringUtils.isBlank(dyoCol.get(0).getString("revaddress")) ? new String[0] : dyoCol.get(0).getString("revaddress").split("&");
        	this.getModel().setValue(REVNAME, dyoCol.get(0).getString("revname"));
        	this.getModel().setValue(REVPHONE, dyoCol.get(0).getString("revphone"));
        	//基础资料：省/市/区的Id字符串
        	if(complexAddr.length >= 3) {
            	this.getModel().setValue(REVADDRESS, complexAddr[1]);
            	this.getModel().setValue(WHOLEADDRESS, complexAddr[0]);
            	this.getModel().setValue(JDADDRESSNUM, complexAddr[2]);
            	// The detail text is the part after the first "_", matching the format written by
            	// setWholeAddress.
            	if(complexAddr[0].split("_").length > 1) {
            		this.getModel().setValue(REVADDRESSDETAIL, complexAddr[0].split("_")[1]);
            	}
        	}
    	}
    }
    /**
     * Only the merged-invoice modal triggers submission, and only when it closes with return data.
     * Closing it without data submits nothing.
     */
    @Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String callBackId = e.getActionId();
		logger.info("确认合并开票-------------------" + callBackId);
		if(INVOICEALL.equals(callBackId) && e.getReturnData() != null){
			submitInvoiceAll(callBackId);
		}
	}
    
    private void submitInvoiceAll(String callBackId){
    	// Reads the selection again at callback time and builds two maps keyed by child order id,
    	// one for the invoice amounts and one for the invoice types. A repeated id keeps the
    	// values of its last row.
    	int[] selectIndexs = this.getSelectIndex();
    	PurEcInvoiceAllHelper purInvoice = new PurEcInvoiceAllHelper();
    	DynamicObjectCollection dyoCol = getSelectedDyObject(selectIndexs);
    	Map<String, BigDecimal> amountMap = new HashMap<>(dyoCol.size());
    	Map<String, String> invoceTypeMap = new HashMap<>(dyoCol.size());
    	for (DynamicObject bill : dyoCol) {
    		amountMap.put(bill.getString("jdchildorderid"), bill.getBigDecimal("invoiceamount"));
    		invoceTypeMap.put(bill.getString("jdchildorderid"), bill.getString("invtype"));
		}
    	Map<String, Object> dataMap =  getDataMap(dyoCol);
    	dataMap.put("amountmap", amountMap);
    	dataMap.put("invoceTypeMap", invoceTypeMap);
    	logger.info("合并开票开始-------------------" + callBackId);
    	List<String> failList = purInvoice.invoiceSubmit(dataMap);
    	logger.info("合并开票结束-------------------" + callBackId);
    	// Failures are reported the same way as in invoiceRequest, as a full or partial failure
    	// with the failed ids, and the report is refreshed in every case.
    	if(failList.size() > 0) {
    		String errorMsg = failList.size()==dyoCol.size() ? ResManager.loadKDString("开票失败。", "PurEcInvoiceRequestFormPlugin_26", "scm-pur-formplugin") : ResManager.loadKDString("部分开票成功。", "PurEcInvoiceRequestFormPlugin_27", "scm-pur-formplugin");
        	this.getView().showMessage(errorMsg,
        			MessageFormat.format(ResManager.loadKDString("以下电商子订单号开票失败，请重新提交，失败单号：{0}。", "PurEcInvoiceRequestFormPlugin_28", "scm-pur-formplugin"), String.join(",", failList)), MessageTypes.Default);
        	this.getView().invokeOperation("refresh");
    	} else {
    		this.getView().showSuccessNotification(ResManager.loadKDString("申请开票成功，请及时关注开票状态及开票结果。", "PurEcInvoiceRequestFormPlugin_29", "scm-pur-formplugin"));
    		this.getView().invokeOperation("refresh");
    	}
    }
}
