/*
 * Runs the receipt list over three receipts: R-2 is a return, and R-3 belongs to org 200. A mall
 * user-org row links user 1 to org 100. The test checks the rows shown, the mall caption and
 * whether tblclose is hidden.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurReceiptListTest {
    /**
     * The head (app, params) goes before data and the extra tables go before the fixed ones, and
     * each must carry its own trailing comma.
     */
    static String list(String head, String param) {
        return Runs.run("{form:'pur_receipt',list:true," + head + "data:{" + param + "mal_userorg:[{user:1,org:100}],"
                + "pur_receipt:[{id:1,billno:'R-1',origin:'1',billstatus:'C',isreturn:'0',org:100},"
                + "{id:2,billno:'R-2',origin:'1',billstatus:'C',isreturn:'1',org:100},{id:3,billno:'R-3',origin:'2',isreturn:'0',org:200}]}}");
    }

    /**
     * Without an app, R-1 and R-3 show and the return R-2 does not. Under mal, only R-1 of org 100
     * shows, with the caption, and the status C param also hides tblclose.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "|rows: 2 |R-1,R-3|false|false",
        "app:'mal',|rows: 1 |R-1|true|false",
        "app:'mal',params:{status:'C'},|rows: 1 |R-1|true|true"})
    void receiptListHidesReturnsAndLimitsTheMallToItsOrgs(String head, String rows, String billnos, boolean caption, boolean closeHidden) {
        // An empty first CSV column arrives as null and becomes an empty head.
        String out = list(head == null ? "" : head, "");
        assertShows(out, rows);
        for (String billno : billnos.split(",")) {
            assertShows(out, "billno=" + billno + ",");
        }
        assertEquals(caption, out.contains("client setCaption [收货查询]"), out);
        assertEquals(closeHidden, out.contains("hidden: tblclose"), out);
    }

    @ParameterizedTest
    @CsvSource({"standard", "default"})
    void mallCaptionOnlyForTheDefaultMallVersion(String version) {
        String out = list("app:'mal',", "bos_parameter:[{appid:'mal',org:0,key:'malversion',value:'" + version + "'}],");
        // The caption is expected exactly when malversion is default.
        assertTrue(out.contains("client setCaption") == "default".equals(version), out);
    }
}
