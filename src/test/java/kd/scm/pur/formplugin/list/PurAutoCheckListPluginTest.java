/*
 * Runs a sequence of steps on the auto-check list while a lock is already held, and checks what
 * happens to execute before and after unlock: the refusals and tips, the log list that opens, the
 * lock store, and the log rows written.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurAutoCheckListPluginTest {
    @Test
    void oneSchemeAtATimeRefusedWhileLockedThenUnlockedAndRun() {
        // The fixture starts with a dlock row held by owner 9. Executing two schemes is refused
        // with a tip. Executing one while the lock is held fails. querylog opens the log list.
        // unlock removes the lock, after which execute succeeds with nothing to check.
        String out = Runs.run("{form:'pur_autocheck',list:true,data:{pur_autocheck:[{id:1,number:'AC01',checkstartdate:'1'},{id:2,number:'AC02'}],"
                + "dlock:[{number:'/scm/pur/serivce/purautocheck/',owner:9}]},steps:[{select:[1,2]},{operate:'execute'},{select:[1]},"
                + "{operate:'execute'},{operate:'querylog'},{operate:'unlock'},{operate:'execute'}]}");
        assertShows(out, "tip: 一次只能执行一个方案。\noperation execute: cancelled", "operation execute: failed: 自动对账正在执行",
                "form shown: bos_list (MainNewTabPage) list of pur_autocheck_log", "operation execute: success: 没有需要对账的数据。");
        assertEquals(0, Store.all("dlock").size());
        // Only the two executes that passed the one-scheme check write a log, in order: failure,
        // then success.
        assertEquals(List.of("failure", "success"), Store.all("pur_autocheck_log").stream().map(l -> l.getString("execresult")).collect(toList()));
    }
}
