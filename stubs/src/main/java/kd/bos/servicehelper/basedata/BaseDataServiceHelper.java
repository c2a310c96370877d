// Stand-in for the platform's base-data control: base data a set of orgs may use is the data whose "useorg" is one
// of them (the stand-in keeps no sharing policy).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeUnaudited) {
        return new QFilter("useorg", "in", orgIds);
    }
}
