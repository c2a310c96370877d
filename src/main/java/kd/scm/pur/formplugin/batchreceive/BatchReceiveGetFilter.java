/*
 * Builds the query filter that selects receivable source bills and stores it on the context for
 * the data step to use. Fixed conditions come first: permitted organisations, status, and quantity
 * not yet fully received or stocked. Optional conditions then come from the cached form
 * parameters: supplier, delivery date range, receiving organisation, material and order number.
 * After those come the collaboration-row, joint channel, custom order ID and operator group
 * restrictions, all ANDed onto one QFilter.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillAssistUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.common.enums.LogstatusEnum;

import net.sf.json.JSONArray;

public class BatchReceiveGetFilter implements IBatchReceiveGetFilter {

	private static Log log = LogFactory.getLog(BatchReceiveGetFilter.class);
	private static final long serialVersionUID = -2335103845654536832L;

	@Override
	public void process(PurBatchReceiveContext context) {
		Map<String, String> cacheParams = context.getCacheParams();
		log.info("###开始构造查询条件");
		List<Long> orglist = OrgUtil.getUserHasPermissionOrgs("pur_saloutstock");
		QFilter filter = new QFilter("org", "in", orglist);                                  //交易组织
		// Bills whose logistics status is REFUSED are excluded.
		filter.and(new QFilter("logstatus", "!=", LogstatusEnum.REFUSED.getValue())); //仅查询未全部退货的
		filter.and(new QFilter("isinitial", "=", "0"));                                 //非系统初始化
		filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));                 //审核状态
		filter.and(new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal())); //可用状态

		StringBuilder receiveQtySB = new StringBuilder();
		// Builds the expression
		// "materialentry.qty>(materialentry.sumreceiptqty+materialentry.rejectqty)". For example,
		// qty 10 with 6 received and 2 rejected passes (10 > 8), while 8 received fails (10 > 10
		// is false).
		receiveQtySB.append("materialentry").append('.').append("qty").append('>').append('(').append("materialentry").append('.').append("sumreceiptqty").append('+').append("materialentry")
				.append('.').append("rejectqty").append(')');
		filter.and(QFilter.of(receiveQtySB.toString())); //未全部收货完的
		StringBuilder instockQtySB = new StringBuilder();
		// Same comparison against stocked-in quantity, so a row must be short on both receipt and
		// stock-in to match.
		instockQtySB.append("materialentry").append('.').append("qty").append('>').append('(').append("materialentry").append('.').append("suminstockqty").append('+').append("materialentry")
				.append('.').append("rejectqty").append(')');
		filter.and(QFilter.of(instockQtySB.toString())); //未全部入库完的

		String supplier = cacheParams.get("supplier"); //供应商
		if (null != supplier && !supplier.isEmpty()) {
			// The supplier value must be a numeric ID string, or Long.parseLong throws
			// NumberFormatException.
			filter.and(new QFilter("supplier", "=", Long.parseLong(supplier)));
		}
		//交货日期(查询)
		Date now = TimeServiceHelper.now();
		String delidateFrom = cacheParams.get("delidatefrom");
		if (null != delidateFrom && !delidateFrom.isEmpty()) {
			filter.and(new QFilter("delidate", ">=", DateUtil.string2date(delidateFrom, null)));
		} else {
			// Without a user-given start, the lower bound is derived from now minus two months.
			Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(now, -2)), null);
			filter.and(new QFilter("delidate", ">=", startDate)); //默认查询前两个月
		}
		String delidate = cacheParams.get("delidate");
		if (null != delidate && !delidate.isEmpty()) {
			filter.and(new QFilter("delidate", "<=", DateUtil.string2date(delidate, null)));
		}
		String cacheKey = cacheParams.get("cacheKey");
		//交货日期(拉取)
		String poped = cacheParams.get(cacheKey);
		// The one-month-ahead upper bound is added unless the cached value under cacheKey is "1"
		// and an explicit end date exists. When both bounds apply, the AND keeps whichever is
		// earlier.
		if (!"1".equals(poped) || null == delidate) {
			Date endDate = DateUtil.string2date(DateUtil.getFormatEndDate(DateUtil.addMonth(now, 1)), null);
			filter.and(new QFilter("delidate", "<=", endDate)); //默认查询一个月后
		}
		String rcvOrg = cacheParams.get("rcvorg"); //收货库存组织
		if (null != rcvOrg && !rcvOrg.trim().isEmpty()) {
			// The receiving organisation field name depends on the entity key, as resolved by
			// BillAssistUtil.
			filter.and(new QFilter(BillAssistUtil.getReceiveOrgKey(context.getEnttityKey()), "=", Long.valueOf(rcvOrg)));
		}
		String material = cacheParams.get("material");  //物料
		if (null != material && !material.isEmpty()) {
			filter.and(new QFilter("materialentry.material", "=", Long.valueOf(material)));
		}
		String pobillno = cacheParams.get("pobillno"); //采购订单编号
		if (null != pobillno && !pobillno.trim().isEmpty()) {
			filter.and(new QFilter("materialentry.pobillno", "=", pobillno));
		}
		//协同收货单编号
		filter.and(new QFilter("materialentry.autorecbillno","=","").or(new QFilter("materialentry.autorecbillno","="," ")));
		//影子账套
		Object jointchanneldata = cacheParams.get("jointchanneldata");
		// Falls back to the default joint channel ID when none is cached. If that is also null, no
		// channel condition is added.
		if (jointchanneldata == null) {
			jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
		}
		if (jointchanneldata != null) {
			//影子账套验证
			filter.and(new QFilter("materialentry.jointdatachannelid","=","")
					.or(new QFilter("materialentry.jointdatachannelid","="," ")).or(new QFilter("materialentry.jointdatachannelid","=",jointchanneldata)));
		}
		String isFirst = context.getIsFirst();
		Object customFilter = context.getCustomfilter();
		// The custom filter applies only when isFirst is null or "0". It must be a URL-encoded
		// JSON array, and its elements are turned into strings to match materialentry.pobillid.
		if ((isFirst == null || "0".equals(isFirst)) && customFilter != null) {
			List<Object> pobillIds = JSONArray.fromObject(URLDecoder.decode(customFilter.toString()));
			List<String> ids = new ArrayList<>();
			for (Object object : pobillIds) {
				ids.add(object.toString());
			}
			filter.and(new QFilter("materialentry.pobillid", "in", ids));
		}
		String appParamerKey = "foperatorgroupisolate";
		String operGrpType = "CGZ";
		String viewType = "15";
		Long userId = RequestContext.get().getCurrUserId();
		String operatorgroupKey = "operatorgroup";
		String operatorKey = "operator";
		try {
			// Adds the operator group restriction for pur_saloutstock with the organisations
			// gathered above.
			QFilter operatorfilter = OperatorGroupFilterHelper.getQFilterForShare("eae607fb000143ac", "pur_saloutstock", appParamerKey, operGrpType, viewType, userId, orglist,
					operatorgroupKey, operatorKey);
			filter.and(operatorfilter);
		} catch (KDBizException e1) {
			log.error(e1.getMessage(), e1);
		}
		context.setFilter(filter);
		log.info("###过滤条件" + filter.toString());
	}

}
