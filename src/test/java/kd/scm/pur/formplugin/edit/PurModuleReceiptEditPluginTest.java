/*
 * Clicks agree on a module receipt and checks that confirm runs right after agree only when agree
 * succeeds. Billstatus B lets agree succeed; A makes it fail.
 */
package kd.scm.pur.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;

class PurModuleReceiptEditPluginTest {
    @Test
    void agreeRunsConfirm() {
        String out = FormRunner.run("{form:'pur_modulereceipt',pk:1,data:{pur_modulereceipt:[{id:1,billno:'MR-1',billstatus:'B'}]},"
                + "steps:[{click:'bar_agree'}]}");
        assertTrue(out.contains("operation agree: success\noperation confirm: success"), out);
    }

    @Test
    void failedAgreeRunsNoConfirm() {
        String out = FormRunner.run("{form:'pur_modulereceipt',pk:1,data:{pur_modulereceipt:[{id:1,billno:'MR-1',billstatus:'A'}]},"
                + "steps:[{click:'bar_agree'}]}");
        // When agree fails, no confirm operation may appear in the output.
        assertTrue(out.contains("operation agree: failed") && !out.contains("operation confirm"), out);
    }
}
