/*
 * Drives the pur_wobench_list_config form, where choosing workbench bill pur_checkstrategy creates
 * one row per workbench tab. Choosing a target bill on a row fills that row's field and operation
 * sub-rows. The tests cover clearing those choices, pickers that offer only values not yet used,
 * the filter editor built from the target bill's fields, the configuration-list operation, and a
 * saved configuration that is reopened.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static kd.bos.host.Runs.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurWobenchListConfigPluginTest {
    /**
     * Id 3 is the workbench bill and id 1 is the target bill used on the first tab row.
     */
    static final String FORMS = "bos_formmeta:[{id:1,number:'pur_check'},{id:2,number:'pur_autocheck'},{id:3,number:'pur_checkstrategy'}]";

    /**
     * Every run opens under the pur_checkstrategy parent, sets workbench 3 and then target bill 1
     * on row 0, before the given steps.
     */
    static String fresh(String steps) {
        return Runs.run("{form:'pur_wobench_list_config',parent:'pur_checkstrategy',data:{" + FORMS + "},"
                + "steps:[{set:'wobenchbill',value:3},{set:'targetbill',row:0,value:1}," + steps + "]}");
    }

    /**
     * Finds the first "form shown" line after the step text first appears, or "" if there is none.
     * The step text must be present, because indexOf's -1 would make substring throw.
     */
    static String shownAfter(String out, String step) {
        String rest = out.substring(out.indexOf(step));
        return rest.lines().filter(l -> l.startsWith("form shown")).findFirst().orElse("");
    }

    @Test
    void workbenchTabsBecomeRowsAndTargetBillGivesFieldsAndOperations() {
        String out = fresh("");
        // Row 0 keeps its tab and gets target pur_check; row 2 is the invoice tab with no target.
        assertEquals("entryentity[0]: seq=1, tab=checkstrategy_tab, tabno=采购类型, targetbill=#1 pur_check", last(out, "entryentity[0]"));
        assertEquals("entryentity[2]: seq=3, tab=invoice_tab, tabno=发票", last(out, "entryentity[2]"));
        // Target pur_check fills row 0's field sub-rows, billdate being the second one, shown by
        // default.
        assertHas(out, "subentryentity[0][1]", "targetobjcol=billdate", "targetobjcolno=单据日期", "isshow=true");
        assertHas(out, "opsubentryentity[0][1]", "optargetobjcol=bar_audit", "optargetobjcolno=审核", "opisshow=true");
        // Sets a filter, then clears the target bill and then the workbench bill.
        String cleared = fresh("{button:'billfilter'},{closed:'billfilter',data:'{\"exprDesc\":\"已审核\"}'},{set:'targetbill',row:0,value:null},"
                + "{set:'wobenchbill',value:null}");
        // Clearing the target leaves the row's tab but drops the target.
        assertEquals("entryentity[0]: seq=1, tab=checkstrategy_tab, tabno=采购类型", last(cleared, "entryentity[0]"));
        // Output after the last "> " marker, whose data line must be empty once the workbench bill
        // is cleared.
        String end = cleared.substring(cleared.lastIndexOf("> "));
        // After the target bill is cleared, no field sub-row of row 0 is printed any more.
        assertFalse(cleared.substring(cleared.indexOf("targetbill\",\"row\":0}")).contains("subentryentity[0][0]"), cleared);
        assertTrue(end.endsWith("\ndata: \n"), end);
    }

    @Test
    void pickersOfferWhatTheRowHasNotUsed() {
        // Clears row 1's tab and picks checkbill_tab again, then clears row 0's second field and
        // picks billdate again, then picks an operation.
        String out = fresh("{set:'tab',row:1,value:null},{rowclick:'entryentity',row:1},{button:'tab'},"
                + "{closed:'entryentity',data:{key:'checkbill_tab',$row:1}},{rowclick:'entryentity',row:0},{rowclick:'subentryentity',row:1},"
                + "{set:'targetobjcol',row:1,value:null},{button:'targetobjcol'},{closed:'subentryentity',data:{key:'billdate',$row:1}},"
                + "{button:'optargetobjcol'},{closed:'opsubentryentity',data:{key:'bar_audit',$row:0}}");
        String tabs = shownAfter(out, "{\"button\":\"tab\"}");
        // The tab picker leaves out invoice_tab, which row 2 already uses, and passes $row=1 so
        // the choice returns to row 1.
        assertTrue(tabs.contains("\"text\":\"对账单(checkbill_tab)\"") && !tabs.contains("invoice_tab") && tabs.endsWith("$row=1}"), tabs);
        String fields = shownAfter(out, "{\"button\":\"targetobjcol\"}");
        // The field picker offers the cleared billdate but not billno, which the row still uses.
        assertTrue(fields.contains("\"id\":\"billdate\"") && !fields.contains("\"id\":\"billno\""), fields);
        // Clearing the value leaves only the seq on the cleared rows.
        assertShows(out, "\nentryentity[1]: seq=2\n", "\nsubentryentity[0][1]: seq=1, isshow=true\n");
        assertEquals("entryentity[1]: seq=2, tab=checkbill_tab, tabno=对账单", last(out, "entryentity[1]"));
        assertHas(out, "subentryentity[0][1]", "targetobjcol=billdate", "targetobjcolno=单据日期");
        assertHas(out, "opsubentryentity[0][0]", "optargetobjcol=bar_audit", "optargetobjcolno=审核");
    }

    @Test
    void billFilterIsEditedOnTheTargetBillsFields() {
        // Saves a filter on row 0, then tries the filter on row 1, which has no target bill.
        String out = fresh("{button:'billfilter'},{closed:'billfilter',data:'{\"expression\":\"billstatus=C\",\"exprDesc\":\"已审核\"}'},"
                + "{rowclick:'entryentity',row:1},{button:'billfilter'}");
        String editor = shownAfter(out, "{\"button\":\"billfilter\"}");
        // Row 0's filter editor is built from pur_check's head and entry fields, including
        // headfields.
        assertTrue(editor.startsWith("form shown: pbd_condition (Modal) {formula={}, treenodes=") && editor.contains("\"id\":\"materialentry.qty\"")
                && editor.contains("\"id\":\"supplier.id\"") && editor.endsWith("entitynumber=pur_check, onlyheadfield=false}"), editor);
        // The filter JSON is kept in the tag field and its description in the visible field.
        assertHas(out, "entryentity[0]", "billfilterjson_tag={\"expression\":\"billstatus=C\",\"exprDesc\":\"已审核\"}", "billfilter=已审核");
        // Row 1 has no target bill, so opening its filter only shows the tip.
        assertShows(out, "tip: 请先输入“单据标识”。");
    }

    @Test
    void toConfigOpensTheInvoiceConfigurationList() {
        assertShows(fresh("{operate:'toconfig'}"), "operation toconfig: success\nform shown: null (MainNewTabPage) list of pur_invoice_cfg");
    }

    @Test
    void reopenedRowsPickFromTheirOwnTargetBill() {
        // A saved configuration whose rows target different bills: row 0 pur_check and row 1
        // pur_autocheck.
        String out = Runs.run("{form:'pur_wobench_list_config',pk:1,data:{" + FORMS + ",pur_wobench_list_config:[{id:1,wobenchbill:3,entryentity:["
                + "{tab:'checkstrategy_tab',targetbill:1,subentryentity:[{targetobjcol:'billno'}]},{tab:'checkbill_tab',targetbill:2}]}]},"
                + "steps:[{rowclick:'entryentity',row:0},{button:'targetobjcol'}]}");
        String fields = shownAfter(out, "{\"button\":\"targetobjcol\"}");
        // Row 0's field picker lists billdate and does not list enddate.
        assertTrue(fields.contains("\"text\":\"单据日期(billdate)\"") && !fields.contains("enddate"), fields);
    }
}
