package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurModuleReceiptListPluginTest {
    @Test
    void agreeRunsConfirm() {
        assertShows(Runs.run("{form:'pur_modulereceipt',list:true,data:{pur_modulereceipt:[{id:1,billno:'MR-1',origin:'2'}]},"
                + "steps:[{select:[1]},{operate:'agree'}]}"), "operation agree: success\noperation confirm: success");
    }
}
