/*
 * Checks that the delivery sub-grid of the purchasing plan form always lists the delivery rows of
 * the order entry matched by the current plan row's poentryid. It also checks that switching rows
 * does not leave the form dirty.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurChasingPlanEditPluginTest {
    @Test
    void deliverRowsFollowTheClickedOrderLine() {
        // Plan rows 11 and 12 point to order entries through poentryid values 5001 and 5002. Only
        // those order entries carry materialentry_deliver rows, and the form is expected to load
        // them. The planunit reference resolves to pcs.
        String out = Runs.run("{form:'pur_chasing_plan',pk:1,data:{bd_measureunits:[{id:1,number:'pcs'}],"
                + "pur_order:[{id:70,materialentry:[{id:701,poentryid:'5001',materialentry_deliver:[{id:7011,planqty:4,planunit:1,"
                + "plancomment:'first',delentrycreator:1},{id:7012,planqty:6}]},{id:702,poentryid:'5002',materialentry_deliver:[{id:7021,planqty:9}]}]}],"
                + "pur_chasing_plan:[{id:1,materialentry:[{id:11,poentryid:'5001'},{id:12,poentryid:'5002'}]}]},"
                + "steps:[{rowclick:'materialentry',row:1},{close:true}]}");
        // The text before the first echoed "> " step is the state right after opening, when row 0
        // (poentryid 5001) is current.
        String opened = out.substring(0, out.indexOf("> "));
        assertTrue(opened.contains("materialentry_deliver[0]: seq=1, planqty=4, plancomment=first, planunit=#1 pcs\n")
                && opened.contains("materialentry_deliver[1]: seq=2, planqty=6\n"), out);
        // After clicking row 1, the grid holds 5002's single row with planqty=9.
        assertHas(out, "materialentry_deliver[0]", "planqty=9");
        // The planqty=6 row from 5001 must not be left in place right before the close step, and
        // closing must not report unsaved changes.
        assertFalse(out.contains("materialentry_deliver[1]: seq=2, planqty=6\n> {\"close") || out.contains("unsaved"), out);
    }
}
