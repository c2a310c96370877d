/*
 * Opens the supplier collaboration order page on a fixed date over four purchase orders. It checks
 * which audited bills of the suppliers named in the params the list shows, and that closing a bill
 * opened from the list reloads the list.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurOrderDataPluginTest {
    static String page(String params, String steps) {
        return Runs.run("{form:'pur_suppliercoll_order',now:'2024-06-15',params:{" + params + "},data:{pur_order:["
                + "{id:1,billno:'PO-1',billstatus:'C',supplier:5,biztime:'2024-04-01'},{id:2,billno:'PO-2',billstatus:'C',supplier:6,biztime:'2024-02-01'},"
                + "{id:3,billno:'PO-3',billstatus:'B',supplier:5,biztime:'2024-04-01'},{id:4,billno:'PO-4',billstatus:'C',supplier:8,biztime:'2023-04-01'}]},"
                + "steps:[" + steps + "]}");
    }

    /**
     * With suppliers 5 and 6 and a start of 2024-03-01, only PO-1 is kept: PO-2 is older and PO-3
     * is not audited. With no suppliers, the list has no rows.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"supplierids:'[5,6]',billdaterangestart:'2024-03-01 00:00:00'|billlistap rows: 1, all selected\\nbilllistap row id=1,",
        "supplierids:'[5,6,8]'|billlistap rows: 2, all selected\\nbilllistap row id=1,", "|billlistap rows: 0, all selected"})
    void listsTheChosenSuppliersAuditedBills(String params, String shown) {
        assertShows(page(params == null ? "" : params, ""), shown.replace("\\n", "\n"));
    }

    @Test
    void refreshesWhenAnOpenedBillCloses() {
        // Clicking billno on row 1 opens PO-2, and closing it reloads the list with two rows.
        String out = page("supplierids:'[5,6]'", "{link:'billno',entry:'billlistap',row:1},{closed:'billlistap'}");
        assertShows(out, "form shown: pur_order (MainNewTabPage) pk=2", "> {\"closed\":\"billlistap\"}\nbilllistap rows: 2\nbilllistap row id=1,");
    }
}
