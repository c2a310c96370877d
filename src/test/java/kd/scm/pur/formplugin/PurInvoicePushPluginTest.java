/*
 * Opens the pur_invoicepush form with three summary parameters and runs one operation on it. Every
 * operation must leave those parameters in the form data.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.FormRunner;

class PurInvoicePushPluginTest {
    @ParameterizedTest
    @CsvSource({"confirm, true", "agree, true", "save, false"})
    void showsTheSummaryAndReturnsItOnConfirm(String operation, boolean returns) {
        String out = FormRunner.run("{form:'pur_invoicepush',params:{ordernum:2,orgnum:1,settleamt:150},steps:[{operate:'" + operation + "'}]}");
        assertHas(out, "data", "ordernum=2", "orgnum=1", "settleamt=150");
        if (returns) {
            assertShows(out, "returned to parent: {ordernum=2, orgnum=1, settleamt=150}", "form closed");
        } else {
            // Save is expected to keep the form open without handing the summary back, unlike
            // confirm and agree.
            assertFalse(out.contains("returned to parent"), out);
        }
    }
}
