/*
 * Runs the purchase return and receipt-return forms on one bill whose entry rows hold negative
 * values, and reads the run's text output. The tests expect the grid to show those values as
 * positive while the stored data stays negative. They also expect the org's operator-group
 * isolation parameter to decide which operator fields pur_return hides.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;

class ReturnEditPluginsTest {

    /**
     * Builds the fixture for org 100, an isolation parameter for that org, and bill 1 of the given
     * form with two negative entry rows. The form id is also used as the data key, so both forms
     * load the same bill.
     */
    static String open(String form, String isolate) {
        return FormRunner.run("{form:'" + form + "',pk:1,data:{bos_org:[{id:100,number:'O1'}],"
                + "bos_parameter:[{appid:'eae607fb000143ac',org:100,key:'foperatorgroupisolate',value:'" + isolate + "'}],"
                + form + ":[{id:1,billno:'T1',org:100,materialentry:[{id:11,qty:-3,basicqty:-36,locamount:-30,loctaxamount:-33.9},"
                + "{id:12,qty:-1,asstqty:-2}]}]}}");
    }

    @Test
    void returnShowsSignedValuesPositive() {
        String out = open("pur_return", "false");
        // Each stored value appears with its sign flipped: -3 shows as 3, -36 as 36, and row 1's
        // asstqty -2 as 2.
        assertShows(out, "grid materialentry row 0 shows qty=3\n", "row 0 shows basicqty=36\n", "row 0 shows loctaxamount=33.9\n",
                "grid materialentry row 1 shows asstqty=2\n");
        // The data dump of row 0 still holds qty=-3 and locamount=-30, so only the display
        // changes.
        assertHas(out, "materialentry[0]", "qty=-3", "locamount=-30");
    }

    @Test
    void returnHidesTheOperatorFieldsTheOrgDoesNotUse() {
        assertShows(open("pur_return", "true"), "hidden: dept\n");
        // With isolation on, only dept is hidden; with it off, the operator group and operator
        // pair are hidden instead.
        assertShows(open("pur_return", "false"), "hidden: operatorgroup, operator\n");
    }

    @Test
    void receiptReturnShowsSignedValuesPositiveOnly() {
        String out = open("pur_receipt_return", "true");
        assertShows(out, "grid materialentry row 0 shows qty=3\n", "grid materialentry row 1 shows asstqty=2\n");
        // Unlike pur_return, this form hides nothing even with isolation on.
        assertFalse(out.contains("hidden:"), out);
    }
}
