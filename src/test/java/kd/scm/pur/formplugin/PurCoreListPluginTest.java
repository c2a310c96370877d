/*
 * Runs list forms of purchase bills over four plan rows. It checks which rows the base filter
 * keeps, how opener parameters narrow them, which data provider supplies rows, and how the
 * log-query button and operation open for the selected bills. list() puts PLANS under whatever
 * form is named.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurCoreListPluginTest {
    /**
     * P1 is origin 1 in status A, P2 is origin 1 in status C, P3 is origin 2 in status A, and P4
     * is origin 1 in status D with one material row.
     */
    static final String PLANS = "[{id:1,billno:'P1',origin:'1',billstatus:'A',org:100},{id:2,billno:'P2',origin:'1',billstatus:'C',org:100},"
            + "{id:3,billno:'P3',origin:'2',billstatus:'A',org:100},{id:4,billno:'P4',origin:'1',billstatus:'D',org:100,"
            + "materialentry:[{id:41,material:{id:7,name:'螺丝'}}]}]";

    static String list(String form, String params, String steps) {
        return Runs.run("{form:'" + form + "',list:true,params:{" + params + "},data:{" + form + ":" + PLANS + "},steps:[" + steps + "]}");
    }

    @Test
    void logQueryOpensForSelectedBills() {
        String out = list("pur_chasing_plan", "", "{select:[2,4]},{click:'tbllogquery'},{operate:'sendlogquery'}");
        // Both the button click and the sendlogquery operation open the query for bills 2 and 4,
        // so the text appears twice.
        assertEquals(2, out.split("form shown: pur_logquery \\(MainNewTabPage\\) \\{pkidcoll=\\[2, 4\\], ENTRY_KEY=pur_chasing_plan\\}").length - 1, out);
        // On the shipping-note list the query opens just once for the same two steps.
        String shipping = list("pur_saloutstock", "", "{select:[2]},{click:'tbllogquery'},{operate:'sendlogquery'}");
        assertEquals(1, shipping.split("form shown: pur_logquery").length - 1, shipping);
    }

    @Test
    void baseFilterByOriginAndStatus() {
        // The plan list drops P1, which is origin 1 and still in status A. The shipping-note list
        // keeps all four rows.
        assertShows(list("pur_chasing_plan", "", ""), "rows: 3 ", "billno=P2", "billno=P3", "billno=P4");
        assertShows(list("pur_saloutstock", "", ""), "rows: 4 ");
    }

    @Test
    void openerParametersNarrowTheList() {
        assertShows(list("pur_chasing_plan", "customfilter:{origin:'1'}", ""), "rows: 2 ", "billno=P2", "billno=P4");
        // A billno parameter holds a comma-separated list of bill numbers, with spaces allowed
        // after the commas.
        String out = list("pur_chasing_plan", "billno:'P3, P4'", "");
        assertShows(out, "rows: 2 ", "billno=P3", "billno=P4");
        assertFalse(out.contains("billno=P2"), out);
    }

    @Test
    void rowsComeFromTheMaterialProvider() {
        assertShows(list("pur_chasing_plan", "", ""), "rows: 3 from MateriaListDataProvider");
    }
}
