/*
 * Narrows the filter already on the context to rows whose purchasing organisation is one the user
 * may view for pur_order. It calls and() on that filter, so another step must have set a non-null
 * filter first.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OrgUtil;

public class BatchReceiveGetFilterExt implements IBatchReceiveGetFilter {

	private static final long serialVersionUID = 7210435341427418319L;
	private static Log log = LogFactory.getLog(BatchReceiveGetFilterExt.class);
	@Override
	public void process(PurBatchReceiveContext context) {
		log.info("###开始构造查询条件");
		QFilter filter = context.getFilter();
		//根据有无权限的订单交易组织提供数据
		List<Long> orglist = OrgUtil.getAllPurViewPermissionOrgs("pur_order");
		filter.and(new QFilter("materialentry.entrypurorg", "in", orglist));                     //交易组织
		context.setFilter(filter);
		log.info("###过滤条件" + filter.toString());
	}

}
