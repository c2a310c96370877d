/*
 * Runs the acceptance-application list over three shipping bills and checks which rows it lists,
 * how errors show when cancelling fails for some or all selected rows, and the batch size used to
 * confirm.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurAcceptApplyListPluginTest {
    static String list(String steps) {
        // tarbilltype '2' marks SA-1 and SA-2. Billstatus C is accepted, while SA-2 is still at B.
        return Runs.run("{form:'pur_accept_apply',list:true,data:{pur_saloutstock:[{id:1,billno:'SA-1',origin:'1',billstatus:'C',tarbilltype:'2'},"
                + "{id:2,billno:'SA-2',origin:'1',billstatus:'B',tarbilltype:'2'},{id:3,billno:'SO-3',origin:'1',billstatus:'C',tarbilltype:'1'}]},"
                + "steps:[" + steps + "]}");
    }

    @Test
    void listsOnlyApplications() {
        String out = list("");
        assertShows(out, "rows: 2", "billno=SA-1", "billno=SA-2");
        // SO-3 has tarbilltype '1' and must not be listed.
        assertFalse(out.contains("SO-3"), out);
    }

    @Test
    void partlyFailedCancelShowsEachError() {
        // Cancelling 1 and 2 together turns 1 back to B, while 2 fails. The partial failure is
        // shown as a titled message with the detail.
        assertShows(list("{select:[1,2]},{operate:'acceptapplyunconfirm'}"), "message: 撤销申请失败 | 只有已受理的申请才能撤销。\n",
                "row id=1, billno=SA-1, origin=1, billstatus=B");
        String allFailed = list("{select:[2]},{operate:'acceptapplyunconfirm'}");
        assertShows(allFailed, "operation acceptapplyunconfirm: failed: 只有已受理的申请才能撤销。");
        // When every selected row fails, the operation itself fails and the titled summary is not
        // shown.
        assertFalse(allFailed.contains("撤销申请失败"), allFailed);
    }

    @Test
    void confirmRunsOneBillPerBatch() {
        // Confirm passes batch size 1 and moves SA-2 to C.
        assertShows(list("{select:[2]},{operate:'acceptapplyconfirm'}"), "operation acceptapplyconfirm: success {batchop_batchsize=1}",
                "row id=2, billno=SA-2, origin=1, billstatus=C");
    }
}
