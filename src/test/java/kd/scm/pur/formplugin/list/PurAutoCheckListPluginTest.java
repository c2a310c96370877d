package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurAutoCheckListPluginTest {
    @Test
    void oneSchemeAtATimeThenLogAndUnlock() {
        String out = Runs.run("{form:'pur_autocheck',list:true,data:{pur_autocheck:[{id:1,number:'AC01'},{id:2,number:'AC02'}],"
                + "dlock:[{number:'/scm/pur/serivce/purautocheck/',owner:9}]},steps:[{select:[1,2]},{operate:'execute'},{select:[1]},"
                + "{operate:'execute'},{operate:'querylog'},{operate:'unlock'}]}");
        assertShows(out, "tip: 一次只能执行一个方案。\noperation execute: cancelled", "operation execute: success",
                "form shown: bos_list (MainNewTabPage) list of pur_autocheck_log");
        assertEquals(0, Store.all("dlock").size());
    }
}
