/*
 * Runs the pur_pay form with one payment row, clicks that row's order-number link and checks which
 * order form opens, if any.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurPayEditPluginTest {
    static String pay(String pobillno) {
        return Runs.run("{form:'pur_pay',pk:1,data:{pur_order:[{id:7,billno:'PO-7'}],pur_pay:[{id:1,billno:'AP-1',"
                + "materialentry:[{id:11,pobillno:'" + pobillno + "'}]}]},steps:[{link:'pobillno',row:0}]}");
    }

    @Test
    void orderNumberLinkOpensTheOrder() {
        assertShows(pay("PO-7"), "form shown: pur_order (MainNewTabPage) pk=7");
        // PO-X matches no pur_order billno, so the click must show no form at all.
        assertFalse(pay("PO-X").contains("form shown"));
    }
}
