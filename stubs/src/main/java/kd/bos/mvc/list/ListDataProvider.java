// Stand-in for the platform's list data provider: the stored bills of the list's entity that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = new ArrayList<>();
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        for (DynamicObject obj : Store.all(entityId)) {
            if (Query.test(filters, obj)) {
                rows.add(Store.copy(obj));
            }
        }
        Query.sort(rows, orderByExpr);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(Metadata.entityType(entityId), null, rows.subList(Math.min(start, end), end));
    }
}
