/*
 * Opens the pur_request form with one request of a chosen status and one organisation parameter
 * for operator-group isolation. It checks which panel gets disabled and which pair of operator
 * fields is hidden.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurRequestEditPluginTest {
    static String request(String status, boolean isolate) {
        return Runs.run("{form:'pur_request',pk:1,data:{bos_org:[{id:100}],bos_parameter:[{appid:'eae607fb000143ac',org:100,"
                + "key:'foperatorgroupisolate',value:" + isolate + "}],pur_request:[{id:1,billno:'PR-1',billstatus:'" + status + "',purorg:100}]}}");
    }

    @ParameterizedTest
    @CsvSource({"D,true", "E,true", "C,false"})
    void closedOrCanceledRequestIsReadOnly(String status, boolean readOnly) {
        // Isolation stays off here and only the status varies: D and E must disable the content
        // panel, while C must not mention the panel at all.
        String out = request(status, false);
        if (readOnly) {
            assertShows(out, "disabled: contentpanelflex");
        } else {
            assertFalse(out.contains("contentpanelflex"), out);
        }
    }

    @ParameterizedTest
    @CsvSource({"true,'hidden: dept, person'", "false,'hidden: operatorgroup, operator'"})
    void operatorFieldsFollowTheOrgsIsolation(boolean isolate, String hidden) {
        // Isolation on hides dept and person; isolation off hides operatorgroup and operator.
        assertShows(request("A", isolate), hidden);
    }
}
