package kd.scm.pur.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;

class PurModuleReceiptEditPluginTest {
    @Test
    void agreeRunsConfirm() {
        String out = FormRunner.run("{form:'pur_modulereceipt',pk:1,data:{pur_modulereceipt:[{id:1,billno:'MR-1'}]},"
                + "steps:[{click:'bar_agree'}]}");
        assertTrue(out.contains("operation agree: success\noperation confirm: success"), out);
    }
}
