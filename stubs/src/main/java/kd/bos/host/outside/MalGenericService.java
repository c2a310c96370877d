// Stand-in for the mall application's generic service (cloud scm, app mal), reached through
// kd.bos.servicehelper.DispatchServiceHelper. Its own data: the orgs each user may see in the mall, entity
// "mal_userorg" {user, org} in the run file's data.
//   getMalAuthorityFilter(userId, orgField, entityKey) -> <orgField> in <the user's mall orgs> (none: nothing visible)
package kd.bos.host.outside;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class MalGenericService {
    private MalGenericService() {
    }

    public static QFilter getMalAuthorityFilter(String userId, String orgField, String entityKey) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.all("mal_userorg")) {
            if (userId.equals(row.getString("user"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return new QFilter(orgField, "in", orgs);
    }
}
