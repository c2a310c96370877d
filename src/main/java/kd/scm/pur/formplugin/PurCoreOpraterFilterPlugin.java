/*
 * Adds an operator-group visibility filter to a list's query.
 * OperatorGroupFilterHelper.getQFilterForShare builds it from the current user, the list's entity
 * id and the org ids of the main-org filter. Fixed keys name the application parameter, group
 * type, view type and the operatorgroup/operator fields. If a KDBizException is thrown, the error
 * is logged and the list loads without this filter.
 */
package kd.scm.pur.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;

public class PurCoreOpraterFilterPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(PurCoreOpraterFilterPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 已有按id过滤的条件时，不再追加操作员组过滤
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qf : qFilters) {
            if (qf != null) {
                // An id filter with a null value does not count, so the operator-group filter is
                // still added.
                if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
                    return;
                }
            }
        }
        List<Long> orgIds;
        // Without a main-org filter, null is passed as the org ids.
        if (e.getMainOrgQFilter() == null){
            orgIds = null;
        }
        else{
            // The cast expects the main-org filter's value to be a List of Long ids.
            orgIds = (List<Long>)e.getMainOrgQFilter().getValue();
        }
        // 业务对象唯一标识
        String entityId = ((ListView)this.getView()).getEntityTypeId();
        String appParamKey = "foperatorgroupisolate";
        String operGrpType = "CGZ";
        String viewType = "15";
        Long userId = RequestContext.get().getCurrUserId();
        String operatorgroupKey = "operatorgroup";
        String operatorKey = "operator";
        try {
            QFilter filter = OperatorGroupFilterHelper.getQFilterForShare("eae607fb000143ac", entityId, appParamKey, operGrpType,
                    viewType, userId, orgIds, operatorgroupKey, operatorKey);
            e.getQFilters().add(filter);
        } catch (KDBizException ex) {
            log.error(ex.getMessage(),ex);
        }
    }
}
