/*
 * Drives the claim form to check several behaviours: switching between its normal and
 * claim-execution layouts, saving evidence attachments on confirm, filling material names, keeping
 * the tax-amount total in step with edits and deletions, and opening the history list.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurClaimEditTest {
    /**
     * params go into the form's open parameters and steps into the step list. The bill has two
     * rows, with claim tax amounts 100 and 25.5.
     */
    static String claim(String params, String steps) {
        return Runs.run("{form:'pur_claim',pk:1,params:{" + params + "},data:{bd_material:[{id:7,number:'M7',name:'螺丝'}],"
                + "pur_claim:[{id:1,billno:'CL-1',materialentry:[{id:11,claimtaxamount:100},{id:12,claimtaxamount:25.5}]}]},steps:[" + steps + "]}");
    }

    @Test
    void claimExecutionModeSwitchesTheLayout() {
        String out = claim("", "{click:'bar_claimexe'},{click:'bar_returnclaimexe'}");
        // With no claim parameter, the form opens with the info section hidden and the disposal
        // fields optional. claimexe shows the section and makes both fields required.
        // returnclaimexe hides the section again and ends with a refresh.
        assertShows(out, "hidden: fs_claiminfo\nmust input disposaltype1: false\nmust input disposalnote1: false\nhidden: bar_comfirmexe, bar_returnclaimexe\nshown: bar_new,",
                "operation claimexe: success\nshown: fs_claiminfo\nmust input disposaltype1: true\nmust input disposalnote1: true\nshown: bar_comfirmexe, bar_returnclaimexe\nhidden: bar_new,",
                "operation returnclaimexe: success\nhidden: fs_claiminfo", "bar_close\noperation refresh: success");
        // Opening with the claim parameter starts directly in the execution layout.
        assertShows(claim("claim:'claim'", ""), "shown: fs_claiminfo");
    }

    @Test
    void confirmKeepsTheUploadedEvidence() {
        claim("claim:'claim'", "{upload:'attachmentpanel',files:[{name:'evidence.pdf'}]},{click:'bar_comfirmexe'}");
        DynamicObject att = Store.all("bos_attachment").get(0);
        // The saved attachment must record form, bill pk, app, panel and file name together.
        assertEquals("pur_claim 1 pur attachmentpanel evidence.pdf", att.getString("formid") + " " + att.get("pk") + " " + att.get("appid")
                + " " + att.get("panel") + " " + att.get("name"));
        claim("claim:'claim'", "{click:'bar_comfirmexe'}");
        // A confirm with no upload must leave no attachment in the store.
        assertFalse(Store.all("bos_attachment").iterator().hasNext());
    }

    @Test
    void savedEvidenceIsShownFileByFile() {
        assertShows(claim("claim:'claim'", "{upload:'attachmentpanel',files:[{name:'a.pdf'},{name:'b.jpg'}]},{click:'bar_comfirmexe'}"),
                "attachment saved: pur_claim pk=1 attachmentpanel: a.pdf\nattachment saved: pur_claim pk=1 attachmentpanel: b.jpg\n");
    }

    @Test
    void materialAndClaimTotals() {
        // Row 1 goes from 25.5 to 30, so the total becomes 100 + 30 = 130.
        String out = claim("", "{set:'materialid',row:0,value:7},{set:'claimtaxamount',row:1,value:30}");
        assertHas(out, "materialentry[0]", "materialid=#7 M7", "materialname=螺丝");
        assertHas(out, "data", "sumtaxamount=130");
        // Once the entry grid is cleared, the last data dump carries no sumtaxamount at all.
        assertFalse(Runs.last(claim("", "{set:'claimtaxamount',row:1,value:30},{clear:'materialentry'}"), "data").contains("sumtaxamount"));
    }

    @Test
    void deletingARowSumsTheTotalAgain() {
        // Deleting row 0 leaves only 25.5 to sum.
        assertHas(claim("", "{deleterows:'materialentry',rows:[0]}"), "data", "sumtaxamount=25.5");
    }

    @Test
    void historyVersionListsTheBillsOfThisNumber() {
        // The history list is filtered on the bill number CL-1.
        assertShows(claim("", "{click:'bar_historyversion'}"), "form shown: bos_list (MainNewTabPage) {billno=CL-1} list of pur_claim");
    }
}
