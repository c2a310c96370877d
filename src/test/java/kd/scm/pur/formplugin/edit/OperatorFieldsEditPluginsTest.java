/*
 * Opens three bill forms on bills of different orgs and checks, from the run output, which pair of
 * operator fields each form hides. Every case goes through open, which shares one fixture between
 * the forms.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

/** Operator-group isolation per org hides the pair of operator fields that the bill's org does not use. */
class OperatorFieldsEditPluginsTest {
    /**
     * Bill 1 belongs to org 100, which has isolation set to true. Bill 2 belongs to org 200, which
     * has no parameter row. Bill 3 has no org.
     */
    static String open(String form, int pk) {
        return Runs.run("{form:'" + form + "',pk:" + pk + ",data:{bos_org:[{id:100},{id:200}],"
                + "bos_parameter:[{appid:'eae607fb000143ac',org:100,key:'foperatorgroupisolate',value:true}],"
                + form + ":[{id:1,org:100,platform:'0'},{id:2,org:200},{id:3}]}}");
    }

    /**
     * Org 100 hides the dept-side fields: dept and person, or purdept on pur_receipt. Org 200,
     * which has no parameter, hides operatorgroup and operator, so a missing parameter gives the
     * same result as isolation off.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "pur_changeorder|1|hidden: dept, person", "pur_changeorder|2|hidden: operatorgroup, operator",
        "pur_order_operator|1|hidden: dept, person", "pur_order_operator|2|hidden: operatorgroup, operator",
        "pur_receipt|1|hidden: purdept", "pur_receipt|2|hidden: operatorgroup, operator"})
    void hidesTheFieldsTheOrgDoesNotUse(String form, int pk, String hidden) {
        assertShows(open(form, pk), hidden + "\n");
    }

    @ParameterizedTest
    @CsvSource({"pur_changeorder", "pur_order_operator"})
    void billWithoutOrgKeepsAllFields(String form) {
        // With no org on the bill, the run must print no hidden line at all.
        String out = open(form, 3);
        assertFalse(out.contains("hidden:"), out);
    }
}
