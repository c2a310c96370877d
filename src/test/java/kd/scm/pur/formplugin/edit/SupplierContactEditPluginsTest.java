/*
 * Runs the quality rectification, problem notice and claim forms on one shared fixture to check
 * how the contact picker is filtered, how the person picker is filtered, which person a new bill
 * takes from the current user, and which contact a chosen supplier fills.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.host.Runs;

/** The supplier-contact and person rules shared by the quality rectification, problem notice and claim forms. */
class SupplierContactEditPluginsTest {
    /**
     * Supplier 5 has partner 9, and supplier 6 has no partner. Partner 9 has contact 31, which is
     * enabled, and contact 32, which is disabled. Operator 41 belongs to user 1 in org 100.
     */
    static final String DATA = "bos_org:[{id:100,number:'O100'}],"
            + "bd_supplier:[{id:5,number:'S5',bizpartner:{id:9}},{id:6,number:'S6'}],"
            + "pur_supuser:[{id:31,number:'138',bizpartner:9,status:'C',enable:'1',isadmin:'1'},"
            + "{id:32,number:'139',bizpartner:9,status:'C',enable:'0',isadmin:'1'}],"
            + "bd_operator:[{id:41,number:'P41',user:1,createorg:100}],";

    /**
     * A null bill sends no pk and no bill row, so the form opens as a new bill.
     */
    static String run(String form, String bill, String steps) {
        return Runs.run("{form:'" + form + "'" + (bill == null ? "" : ",pk:1") + ",data:{" + DATA
                + (bill == null ? "" : form + ":[{id:1," + bill + "}]") + "},steps:[" + steps + "]}");
    }

    /**
     * The quality rectification filters on the bill's own bizpartner 8, not supplier 5's partner
     * 9. The problem notice uses the supplier's partner. A supplier without a partner, or no
     * supplier at all, gives the tip and cancels the picker.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "pur_qualityrectific|bizpartner:8,supplier:5|picker contacter opens pur_supuser where [bizpartner = 8] {isPurchaser=true}",
        "pur_problemnotice|supplier:5|picker contacter opens pur_supuser where [bizpartner = 9] {isPurchaser=true}",
        "pur_claim|supplier:6|tip: 请先填写供应商数据。;picker contacter: cancelled",
        "pur_qualityrectific|billno:7|tip: 请先填写供应商数据。;picker contacter: cancelled"})
    void contactPickerListsTheBusinessPartnersContacts(String form, String bill, String shown) {
        assertShows(run(form, bill, "{f7:'contacter'}"), shown.split(";"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"pur_qualityrectific", "pur_problemnotice", "pur_claim"})
    void personPickerListsTheOrgsPersonsAndNewBillTakesTheUsersPerson(String form) {
        assertShows(run(form, "org:100", "{f7:'person'}"), "picker person opens bd_operator where [createorg = 100]");
        // A new bill takes operator 41, the person linked to current user 1.
        assertHas(run(form, null, ""), "data", "person=#41 P41");
    }

    @ParameterizedTest
    @ValueSource(strings = {"pur_qualityrectific", "pur_problemnotice", "pur_claim"})
    void contactFollowsTheSupplier(String form) {
        // Supplier 5 fills contact 31, the enabled one, not 32 whose enable is '0'.
        assertHas(run(form, "billno:'B'", "{set:'supplier',value:5}"), "data", "supplier=#5 S5", "contacter=#31 138");
    }
}
