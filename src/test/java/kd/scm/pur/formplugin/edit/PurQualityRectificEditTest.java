/*
 * Opens quality-rectification bills at different stages and checks several behaviours: which
 * status tab is shown, how the handling popup is set up and closed, which requirement times
 * survive a copy, and whether an imported supplier fills its contact.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurQualityRectificEditTest {
    /**
     * bill is spliced as raw field text into the single bill row, and params into the open
     * parameters.
     */
    static String open(String params, String bill, String steps) {
        return Runs.run("{form:'pur_qualityrectific',pk:1,params:{" + params + "},data:{bd_supplier:[{id:5,number:'S5',bizpartner:{id:9}}],"
                + "pur_supuser:[{id:31,number:'138',bizpartner:9,status:'C',enable:'1',isadmin:'1'}],"
                + "pur_qualityrectific:[{id:1," + bill + "}]},steps:[" + steps + "]}");
    }

    /**
     * The columns are icastatus, pcastatus, verifystatus and cancelstatus. A cancelstatus of Z or
     * z always gives finishtab. A,B,A matches no stage and falls back to plain tab.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"A,A,A,|starttab", "B,A,A,|icatab", "D,C,A,|pcatab", "D,D,B,|vilifytab",
        "D,D,D,|finishtab", "D,D,D,Z|finishtab", "A,A,A,z|finishtab", "A,B,A,|tab"})
    void statusTabFollowsTheStage(String statuses, String tab) {
        // The -1 limit keeps a trailing empty field, so "A,A,A," yields four elements and s[3] is
        // empty rather than out of range.
        String[] s = statuses.split(",", -1);
        String out = open("", "icastatus:'" + s[0] + "',pcastatus:'" + s[1] + "',verifystatus:'" + s[2] + "',cancelstatus:'" + s[3] + "'", "");
        assertShows(out, "tab status_tabap: " + tab + "\n");
    }

    /**
     * The popup title names the stage being confirmed. Only the ICA stage adds a third problem
     * type, and the other rows end with "]" right after item 2. problemsummary is shown only at
     * the verify stage.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "B|A|A|ICA确认|hidden: problemsummary|3:ICA和PCA同时确认",
        "D|C|A|PCA确认|hidden: problemsummary|2:退回重新反馈]",
        "D|D|C|验证确认|shown: problemsummary|2:退回重新反馈]"})
    void handlingPopupShowsTheStageToConfirm(String ica, String pca, String verify, String title, String summary, String lastItem) {
        String out = open("confirm:'confirm'", "icastatus:'" + ica + "',pcastatus:'" + pca + "',verifystatus:'" + verify + "'", "");
        assertShows(out, "shown: bar_confirm, bar_returnconfirm\nhidden: bar_submit,", "shown: confirmhandle", summary,
                "control confirmhandle metadata {text={zh_CN=" + title + "}}", "items problemtype: [1:确认, 2:退回重新反馈", lastItem);
    }

    @Test
    void handlingEndsByClosingThePopupOrRefreshingTheBill() {
        String popup = open("confirm:'confirm'", "icastatus:'B'", "{click:'bar_returnconfirm'},{click:'bar_confirm'}");
        // After returnconfirm, the buttons are restored and the popup closes. A later confirm then
        // refreshes the bill.
        assertShows(popup, "operation returnconfirm: success\nhidden: bar_confirm, bar_returnconfirm\nshown: bar_submit",
                "hidden: confirmhandle\noperation close: success", "operation confirm: success\noperation refresh: success");
        // A confirm on its own in popup mode closes the popup.
        assertShows(open("confirm:'confirm'", "icastatus:'B'", "{click:'bar_confirm'}"), "operation confirm: success\noperation close: success");
        // Without popup mode, confirmbefore brings up bar_confirm and agree ends with a refresh.
        String handled = open("", "icastatus:'B'", "{operate:'confirmbefore'},{operate:'agree'}");
        assertShows(handled, "operation confirmbefore: success\nshown: bar_confirm", "operation agree: success\noperation refresh: success");
    }

    @Test
    void copyClearsPastDueDates() {
        // The two requirement times that are already past are dropped from the copy, while the
        // far-future one is kept.
        String out = open("", "icarequiretime:'2000-01-01',pcarequiretime:'2999-01-01',verifyrequiretime:'2001-01-01'", "{operate:'copy'}");
        String copied = Runs.last(out, "data");
        assertTrue(copied.contains("pcarequiretime=2999-01-01") && !copied.contains("icarequiretime") && !copied.contains("verifyrequiretime"), out);
    }

    @Test
    void importedSupplierBringsItsContact() {
        assertHas(open("", "billno:'Q1'", "{import:{supplier:5}}"), "data", "supplier=#5 S5", "contacter=#31 138");
        // Importing without a supplier must not set a contact.
        assertFalse(Runs.last(open("", "billno:'Q1'", "{import:{billno:'Q2'}}"), "data").contains("contacter"));
    }
}
