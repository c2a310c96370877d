/*
 * Runs the module receipt list through scripted steps and checks that confirm follows a successful
 * agree but not a failed one.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurModuleReceiptListPluginTest {
    @Test
    void agreeRunsConfirm() {
        assertShows(Runs.run("{form:'pur_modulereceipt',list:true,data:{pur_modulereceipt:[{id:1,billno:'MR-1',billstatus:'B',origin:'2'}]},"
                + "steps:[{select:[1]},{operate:'agree'}]}"), "operation agree: success\noperation confirm: success");
    }

    @Test
    void failedAgreeRunsNoConfirm() {
        // Unlike the first test, bill 2 has status A rather than B, and with both bills selected
        // agree is expected to fail.
        String out = Runs.run("{form:'pur_modulereceipt',list:true,data:{pur_modulereceipt:[{id:1,billstatus:'B'},{id:2,billstatus:'A'}]},"
                + "steps:[{select:[1,2]},{operate:'agree'}]}");
        assertShows(out, "operation agree: failed");
        assertFalse(out.contains("operation confirm"), out);
    }
}
