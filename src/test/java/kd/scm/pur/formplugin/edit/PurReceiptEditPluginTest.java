/*
 * Opens a purchase receipt and checks several behaviours: which toolbar items are hidden depending
 * on platform and business type, how a quantity edit propagates within its row and into the header
 * sums, and how non-positive quantities are refused.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurReceiptEditPluginTest {
    /**
     * Business type 3 is number 140 and type 4 is number 110. Row 0 holds qty 2 × price 10 = 20,
     * and row 1 holds qty 0 at price 5 with no amount.
     */
    static String receipt(String header, String steps) {
        return Runs.run("{form:'pur_receipt',pk:1,data:{bd_biztype:[{id:3,number:'140'},{id:4,number:'110'}],"
                + "pur_receipt:[{id:1," + header + "materialentry:[{id:11,qty:2,price:10,amount:20},{id:12,qty:0,price:5}]}]},steps:[" + steps + "]}");
    }

    /**
     * Save, delete, submit and audit stay visible only for platform '0' with business type 140.
     * Another platform, type 110 or a missing type all hide them.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"platform:'0',businesstype:3,|false", "platform:'1',businesstype:3,|true",
        "platform:'0',businesstype:4,|true", "platform:'0',|true"})
    void manualMaintenanceOnlyForSelfPlatformType140(String header, boolean hidden) {
        String out = receipt(header, "");
        assertEquals(hidden, out.contains("hidden: bar_save, bardelete, bar_submit, bar_audit"), out);
    }

    @Test
    void quantitySpreadsToItsOwnRow() {
        String out = receipt("", "{set:'qty',row:1,value:4}");
        // Row 1 gets qty 4 × 5 = 20, with the same 4 copied to the base and unmatched quantities.
        assertHas(out, "materialentry[1]", "qty=4", "basicqty=4", "unmatchqty=4", "unmatchbaseqty=4", "amount=20");
        // Row 0's dump ends at seq=1, so the edit touched no other row.
        assertTrue(Runs.last(out, "materialentry[0]").endsWith("seq=1"), out);
        // The sums become 2 + 4 = 6 and 20 + 20 = 40.
        assertHas(out, "data", "sumqty=6", "sumamount=40");
    }

    @Test
    void nonPositiveQuantityIsRefusedAndRestored() {
        String out = receipt("", "{set:'qty',row:0,value:-1},{set:'qty',row:0,value:null}");
        // Splitting on the message and subtracting one counts its occurrences. Both -1 and null
        // are refused, once each.
        assertEquals(2, out.split("message: 数量必须输入正数。").length - 1, out);
        // Row 0 is restored to its previous qty 2 and amount 20.
        assertHas(out, "materialentry[0]", "qty=2", "amount=20");
    }

    @Test
    void refusedQuantityWithNothingToRestoreIsClearedWithOneMessage() {
        String out = receipt("", "{set:'qty',row:1,value:-1}");
        // Row 1 held qty 0, so there is nothing to restore. The value is cleared, and clearing it
        // must not raise a second message.
        assertEquals(1, out.split("message: 数量必须输入正数。").length - 1, out);
        assertTrue(Runs.last(out, "materialentry[1]").endsWith("seq=2"), out);
    }
}
