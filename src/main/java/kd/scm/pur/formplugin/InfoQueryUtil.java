/*
 * Runs filtered queries and builds the field list for the dynamic info page. A shared helper turns
 * the filter map into QFilters, and the rows that come back are copied into a list the caller can
 * change.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 动态信息查询：按 {字段 → {比较符 → 值}} 查询单据。
 */
public class InfoQueryUtil {

    /** 查询单据，每张单据一行，行上是查询的字段 */
    public static List<DynamicObject> queryDynamicData(String entityKey, String selectFields, Map<String, Map<String, Object>> filterMap) {
        QFilter[] filters = CommonUtil.getQueryListFilter(filterMap).toArray(new QFilter[0]);
        return new ArrayList<>(QueryServiceHelper.query(entityKey, selectFields, filters));
    }

    /** 查询的字段：单据的基本信息，发货单另取物流信息 */
    public static String assembleSelectFlied(String entityKey) {
        String fields = "id,billno,biztime,supplier,billstatus";
        // Only scp_saloutstock gets the five logistics fields. Any other key, including null, gets
        // the five base fields.
        return "scp_saloutstock".equals(entityKey) ? fields + ",logbillno,logsupplier,recphone,sendaddress,recaddress" : fields;
    }
}
