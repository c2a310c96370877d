// Stand-in for the platform's filter builder: turns a condition's filter rows into one QFilter on the entity, the
// rows joined with "and" (no rows: null). The store reads any dotted path, so the entity type only names the bill.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
