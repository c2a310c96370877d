/*
 * Checks two list operations over three audited quality rectification bills: QR-1 and QR-3 have
 * srctype 2, and QR-2 has srctype 1. Unaudit refuses the srctype 2 bills. Confirmbefore takes
 * exactly one bill and opens it in a new tab with confirm=confirm.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurQualityRectificListTest {
    static String list(String steps) {
        return Runs.run("{form:'pur_qualityrectific',list:true,data:{pur_qualityrectific:[{id:1,billno:'QR-1',srctype:'2',billstatus:'C'},"
                + "{id:2,billno:'QR-2',srctype:'1',billstatus:'C'},{id:3,billno:'QR-3',srctype:'2',billstatus:'C'}]},steps:[" + steps + "]}");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '^', value = {
        "[1,2]^tip: QR-1：;质量云同步生成的质量整改单不能反审核。;operation unaudit: cancelled",
        "[1,3]^message: 反审核质量整改单失败。 | QR-1：;QR-3：;operation unaudit: cancelled",
        "[2]^operation unaudit: success"})
    void syncedBillsCannotBeUnaudited(String selected, String shown) {
        // The expected lines are separated by semicolons in the CSV row and become separate
        // arguments to assertShows.
        assertShows(list("{select:" + selected + "},{operate:'unaudit'}"), shown.split(";"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "[1,2]|tip: 一次只能处理单个质量整改单。;operation confirmbefore: cancelled",
        "[2]|operation confirmbefore: success;form shown: pur_qualityrectific (MainNewTabPage) {confirm=confirm} pk=2"})
    void handlingOpensOneBillInHandlingMode(String selected, String shown) {
        assertShows(list("{select:" + selected + "},{operate:'confirmbefore'}"), shown.split(";"));
    }
}
