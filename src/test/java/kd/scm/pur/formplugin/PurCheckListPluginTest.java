/*
 * Runs the pur_check list through the Runs host against the four check bills in DATA. One test
 * checks which rows the list shows, and the other checks how the req_invoice operation reacts
 * before and after rows are selected.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurCheckListPluginTest {
    /**
     * Bills 1 and 3 are the ones expected on the list: bill 1 has origin 1 and status A, and bill
     * 3 has origin 2. Bill 2 (origin 1, status E) and bill 4 (origin 3) are filtered out.
     */
    static final String DATA = "data:{pur_check:[{id:1,billno:'CK1',origin:'1',billstatus:'A',checksource:'3',materialentry:[{ecorderid:'EC1'},{ecorderid:'EC1'}]},"
            + "{id:2,billno:'CK2',origin:'1',billstatus:'E'},{id:3,billno:'CK3',origin:'2',billstatus:'E',materialentry:[{ecorderid:'EC9'}]},"
            + "{id:4,billno:'CK4',origin:'3',billstatus:'C'}]}";

    @Test
    void showsOriginOneUpToClosedAndEveryOriginTwo() {
        String out = Runs.run("{form:'pur_check',list:true," + DATA + "}");
        assertShows(out, "rows: 2\nrow id=1, billno=CK1", "row id=3, billno=CK3");
    }

    @Test
    void invoiceRequestNeedsSelectionAndCarriesMallSubOrders() {
        // The first req_invoice runs with nothing selected, so it is cancelled with a message.
        // After bills 1 and 3 are selected, bill 1's two EC1 suborder ids collapse into one
        // corderids value. EC9, from bill 3, must not appear.
        String out = Runs.run("{form:'pur_check',list:true," + DATA + ",steps:[{operate:'req_invoice'},{select:[1,3]},{operate:'req_invoice'}]}");
        assertShows(out, "message: 请选中一条数据，否则无法申请开票。\noperation req_invoice: cancelled",
                "operation req_invoice: success {corderids=EC1}");
        assertFalse(out.contains("EC9"), out);
    }
}
