/*
 * Opens pur_eccheckorder with the new mall check-and-invoice parameter set to each value. The form
 * is refused with a message when the value is true, and opens with data otherwise.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurEcCheckOrderPlugInTest {
    @ParameterizedTest
    @CsvSource({"true,true", "false,false", "yes,false"})
    void newMallCheckingClosesTheOldForm(String value, boolean refused) {
        String out = Runs.run("{form:'pur_eccheckorder',data:{bos_parameter:[{appid:'UUPIH+47DAK',org:0,key:'enable_new_eccheckinvoice',value:'" + value + "'}]}}");
        if (refused) {
            assertShows(out, "form not opened: “购物商城”应用的系统参数“启用新版电商对账开票”已开启，请移步购物商城操作。");
        } else {
            assertTrue(out.contains("data:") && !out.contains("form not opened"), out);
        }
    }
}
